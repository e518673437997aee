/*
 * Hosts the embedded node server in a foreground service that holds a partial wake lock. Each
 * start command posts the notification and takes the lock, but an atomic flag lets bootstrap run
 * only once, or again after it fails. Bootstrap runs on a single background thread: it installs
 * the assets, starts node through NodeBridge, and then arms a NodeWatchdog whose callback stops
 * the service and exits the process.
 */
package com.beltelix.pos.node

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.beltelix.pos.R
import com.beltelix.pos.core.config.ConfigStore
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.system.exitProcess

/**
 * Foreground service that hosts the embedded node runtime.
 */
@AndroidEntryPoint
class NodeRuntimeService : Hilt_NodeRuntimeService() {

    @Inject lateinit var configStore: ConfigStore

    /**
     * Set before the bootstrap is queued and cleared only when it throws, so repeated start
     * commands don't reinstall.
     */
    private val bootstrapStarted = AtomicBoolean(false)
    /**
     * Runs the bootstrap off the main thread, one task at a time; onDestroy's shutdownNow discards
     * pending work.
     */
    private val bootstrapExecutor =
        Executors.newSingleThreadExecutor { r -> Thread(r, "beltelix-node-bootstrap").apply { isDaemon = true } }
    private var watchdog: NodeWatchdog? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat()
        acquireWakeLock()
        startNodeRuntime()
        // Asks the system to recreate the service after it is killed, which reruns this same path.
        return START_STICKY
    }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onDestroy() {
        // Uses the same lock as the bootstrap task, so either the watchdog is stopped here or the
        // task sees isShutdown and never creates one.
        synchronized(this) {
            watchdog?.stop()
            bootstrapExecutor.shutdownNow()
        }
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    private fun startNodeRuntime() {
        if (!bootstrapStarted.compareAndSet(false, true)) return

        val appContext = applicationContext
        bootstrapExecutor.execute {
            try {
                // Extract assets and write bot-config.json.
                NodeAssetsInstaller.ensureInstalled(appContext, configStore)
                // Run server.js inside the node bridge.
                NodeBridge.start(NodeAssetsInstaller.mainScript(appContext))
                // When node stops answering status polls, stop the service
                // and exit the process so a relaunch boots node again. None starts once the
                // service is destroyed.
                synchronized(this) {
                    if (!bootstrapExecutor.isShutdown) watchdog = NodeWatchdog(onDead = {
                        stopSelf()
                        exitProcess(0)
                    }).apply { start() }
                }
            } catch (t: Throwable) {
                // Clearing the flag lets the next onStartCommand retry the whole bootstrap.
                bootstrapStarted.set(false)
                Log.e(TAG, "node runtime failed to start", t)
            }
        }
    }

    private fun acquireWakeLock() {
        // Keeps a lock that is still held; a stale one is released before a fresh lock replaces
        // it.
        if (wakeLock?.isHeld == true) return
        wakeLock?.let { runCatching { if (it.isHeld) it.release() } }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "beltelix:node"
        ).apply {
            // Not reference counted, so the single release in onDestroy frees it.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun startForegroundCompat() {
        val notif = buildNotification()
        // API 34 and up must pass a type (special use here), API 29 to 33 pass data sync, and
        // older releases take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+: foreground service type is mandatory
            startForeground(
                NOTIF_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, "node_runtime")
            .setContentTitle(getString(R.string.node_running))
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .build()

    companion object {
        private const val TAG = "NodeRuntimeService"
        private const val NOTIF_ID = 1002

        fun start(context: Context) {
            val intent = Intent(context, NodeRuntimeService::class.java)
            // From API 26 the service is started as a foreground service, which must call
            // startForeground soon after starting; onStartCommand does this first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NodeRuntimeService::class.java))
        }
    }
}
