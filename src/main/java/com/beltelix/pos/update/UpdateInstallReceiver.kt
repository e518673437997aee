/*
 * Handles the two ways an update install reports back: the system's package-replaced broadcast and
 * PackageInstaller status broadcasts carrying ACTION_INSTALL_STATUS. A success status and the
 * replaced broadcast both call relaunch, which starts PosTerminalService and then brings
 * LauncherActivity forward. A pending-confirmation status forwards the system's confirmation
 * intent, and any other status is only logged.
 */
package com.beltelix.pos.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.beltelix.pos.service.PosTerminalService
import com.beltelix.pos.ui.launcher.LauncherActivity

/**
 * Handles PackageInstaller status callbacks for the update install and
 * relaunches BelteLix after the replacement completes.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> relaunch(context)

            ACTION_INSTALL_STATUS -> {
                // A status broadcast without EXTRA_STATUS defaults to STATUS_FAILURE, so it
                // reaches the else branch and is logged as a failure.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
                when (status) {
                    PackageInstaller.STATUS_SUCCESS -> {
                        Log.i(TAG, "BelteLix update installed successfully")
                        relaunch(context)
                    }
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // The system needs confirmation; start the system activity.
                        val confirm =
                            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        // Starting an activity from a receiver context needs NEW_TASK; any
                        // exception from startActivity is discarded.
                        confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        if (confirm != null) runCatching { context.startActivity(confirm) }
                    }
                    else -> {
                        Log.e(
                            TAG,
                            "Update install failed: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}",
                        )
                    }
                }
            }
        }
    }

    private fun relaunch(context: Context) {
        PosTerminalService.start(context)
        val launch = Intent(context, LauncherActivity::class.java).apply {
            // CLEAR_TOP clears activities above an existing LauncherActivity instead of stacking
            // another copy.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        runCatching { context.startActivity(launch) }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.beltelix.pos.UPDATE_INSTALL_STATUS"
        private const val TAG = "BelteLixUpdate"
    }
}
