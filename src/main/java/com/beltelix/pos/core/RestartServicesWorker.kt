package com.beltelix.pos.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Worker that restarts app services.
 */
class RestartServicesWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Delegate to RestartManager's shared logic
        RestartManager.startServices(applicationContext)
        // Always reports success, so WorkManager never retries, even when nothing was started.
        return Result.success()
    }
}
