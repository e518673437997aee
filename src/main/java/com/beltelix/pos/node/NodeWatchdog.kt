package com.beltelix.pos.node

import android.util.Log
import com.beltelix.pos.core.config.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Liveness check for the embedded Node runtime.
 *
 * Every POLL_MS we GET the node-side status endpoint on 127.0.0.1:3001.
 * After MAX_FAILS consecutive failures (once node has answered at least
 * once), [onDead] is invoked so NodeRuntimeService can stop itself and
 * exit the process.
 */
class NodeWatchdog(private val onDead: () -> Unit) {
    /**
     * Caps each ping at 3 s, well inside POLL_MS.
     */
    private val client = OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun start() {
        // A no-op while a check loop is already running.
        if (job?.isActive == true) return
        job = scope.launch {
            // Failures only count after node has answered once, so a slow
            // boot can't be mistaken for death.
            var alive = false
            var fails = 0
            // The first ping comes 15 s after start. If node never answers, failures are never
            // counted and onDead never fires.
            delay(BOOT_GRACE_MS)
            while (isActive) {
                if (ping()) {
                    alive = true
                    fails = 0
                } else if (alive) {
                    // was alive before, so something broke — count it
                    if (++fails >= MAX_FAILS) {
                        Log.w(TAG, "node unresponsive — recycling process")
                        onDead()
                        break
                    }
                }
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Connection errors, timeouts and non-2xx responses all count as a failed ping.
     */
    private fun ping(): Boolean = runCatching {
        val req = Request.Builder().url("http://127.0.0.1:${AppConfig.LOCAL_NODE_PORT}/api/status").get().build()
        client.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    private companion object {
        const val TAG = "BelteLixNode"
        const val POLL_MS = 10_000L
        const val BOOT_GRACE_MS = 15_000L
        const val MAX_FAILS = 3
    }
}
