package com.beltelix.pos.core

import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.node.NodeRuntimeService
import com.beltelix.pos.service.PosTerminalService
import java.util.concurrent.TimeUnit

/**
 * Centralized service management for POS and Node.
 */
object RestartManager {

    private const val WORK_NAME = "beltelix_restart_services"
    private const val RESTART_DELAY_SECONDS = 2L

    /**
     * Restart all app services (POS and Node if LOCAL mode).
     * Services are stopped now and started again by a delayed WorkManager job.
     */
    fun restartApp(context: Context) {
        // The application context outlives the caller, so the stop intents and the queued work are
        // not tied to whatever context was passed in.
        val appContext = context.applicationContext
        
        // Stop services immediately
        appContext.stopService(Intent(appContext, NodeRuntimeService::class.java))
        appContext.stopService(Intent(appContext, PosTerminalService::class.java))
        
        // Enqueue delayed restart worker
        val workRequest = OneTimeWorkRequest.Builder(RestartServicesWorker::class.java)
            .setInitialDelay(RESTART_DELAY_SECONDS, TimeUnit.SECONDS)
            .build()
        
        // REPLACE cancels a restart still waiting out its delay, so repeated calls start the
        // services once, 2 seconds after the last call.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }
    
    /**
     * Start services immediately if the app is activated (called by RestartServicesWorker).
     */
    internal fun startServices(context: Context) {
        val config = ConfigStore(context).current
        // An app that is not activated keeps its services stopped after a restart.
        if (!config.isActivated) return
        
        // Start POS foreground service
        PosTerminalService.start(context)
        
        // Start Node service if LOCAL mode
        if (config.whatsappMode == WhatsappMode.LOCAL) {
            // In REMOTE mode the Node service stays stopped, because restartApp stopped it.
            NodeRuntimeService.start(context)
        }
    }
}
