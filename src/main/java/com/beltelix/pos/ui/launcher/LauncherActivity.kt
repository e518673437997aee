package com.beltelix.pos.ui.launcher

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.core.kiosk.BelteLixDeviceAdminReceiver
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.node.NodeRuntimeService
import com.beltelix.pos.service.PosTerminalService
import com.beltelix.pos.update.UpdateChecker
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Boot entry point. Applies kiosk mode, requests runtime permissions and
 * starts background services once the terminal is activated.
 */
@AndroidEntryPoint
class LauncherActivity : Hilt_LauncherActivity() {

    @Inject lateinit var configStore: ConfigStore
    @Inject lateinit var updateChecker: UpdateChecker

    private var backgroundServicesStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extraBranchId = intent.getIntExtra(EXTRA_BRANCH_ID, 0)
        if (extraBranchId > 0) configStore.saveBranchId(extraBranchId)
        KioskController.applyImmersive(this)
        KioskController.configureLockTaskPackages(this)
        requestRuntimePermissionsIfNeeded()
        setContent { LauncherRoot() }
        scheduleBackgroundServicesStart()
    }

    override fun onResume() {
        super.onResume()
        KioskController.applyImmersive(this)
        KioskController.configureLockTaskPackages(this)
        resumePendingUpdateIfAllowed()
    }

    private fun startBackgroundServices() {
        if (backgroundServicesStarted) return
        val cfg = configStore.current
        if (!cfg.isActivated) return
        backgroundServicesStarted = true
        PosTerminalService.start(this)
        if (cfg.whatsappMode == WhatsappMode.LOCAL) {
            NodeRuntimeService.start(this)
        }
    }

    private fun scheduleBackgroundServicesStart() {
        lifecycleScope.launch {
            delay(SERVICE_START_DELAY_MS)
            startBackgroundServices()
        }
    }

    private fun requestRuntimePermissionsIfNeeded() {
        if (KioskController.isDeviceOwner(this)) {
            grantManagedRuntimePermissions()
            return
        }
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

        if (permissions.isNotEmpty()) {
            requestPermissions(permissions.toTypedArray(), 16)
        }
    }

    private fun resumePendingUpdateIfAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !KioskController.isDeviceOwner(this)
            && !packageManager.canRequestPackageInstalls()
        ) {
            return
        }
        lifecycleScope.launch { updateChecker.resumePendingInstall() }
    }

    private fun grantManagedRuntimePermissions() {
        val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
        val admin = BelteLixDeviceAdminReceiver.componentName(this)
        runCatching {
            dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
                .orEmpty()
                .forEach { permission ->
                    dpm.setPermissionGrantState(
                        admin,
                        packageName,
                        permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    )
                }
        }
    }

    private companion object {
        const val EXTRA_BRANCH_ID = "branch_id"
        const val SERVICE_START_DELAY_MS = 5_000L
    }
}
