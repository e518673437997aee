/*
 * Runs the terminal's boot screen: on creation it stores an optional branch id, applies kiosk
 * settings, asks for or auto-grants runtime permissions, and starts background services 5 seconds
 * later if the terminal is activated. On every resume it reapplies the kiosk settings and may
 * resume a pending update install. The Compose part follows LauncherViewModel: its state picks
 * which screen is shown, and its one-shot nav events open the activation, printer, kiosk or
 * dashboard activities. When a child activity returns, control goes back to the ViewModel, which
 * decides the next step.
 */
package com.beltelix.pos.ui.launcher

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.core.kiosk.BelteLixDeviceAdminReceiver
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.node.NodeRuntimeService
import com.beltelix.pos.service.PosTerminalService
import com.beltelix.pos.ui.activation.ActivationActivity
import com.beltelix.pos.ui.admin.AdminDashboardActivity
import com.beltelix.pos.ui.kiosk.KioskActivity
import com.beltelix.pos.ui.printer.PrinterSetupActivity
import com.beltelix.pos.ui.theme.brand
import com.beltelix.pos.ui.theme.brandLight
import com.beltelix.pos.ui.theme.danger
import com.beltelix.pos.ui.theme.muted
import com.beltelix.pos.ui.theme.ok
import com.beltelix.pos.update.UpdateChecker
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Boot entry point. Applies kiosk mode, requests runtime permissions and
 * starts background services once the terminal is activated.
 */
@AndroidEntryPoint
class LauncherActivity : Hilt_LauncherActivity() {

    /**
     * Hilt injects these fields during super.onCreate, so they may only be read after that call.
     * configStore supplies the branch id, the activation flag and the WhatsApp mode used below.
     */
    @Inject lateinit var configStore: ConfigStore
    @Inject lateinit var updateChecker: UpdateChecker

    /**
     * Set per activity instance, so a recreated activity starts at false and may start the
     * services again.
     */
    private var backgroundServicesStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getIntExtra returns 0 when the extra is missing, and only positive ids are saved. For
        // example, branch_id=7 is stored, while a missing, 0 or negative value leaves the saved
        // branch unchanged.
        val extraBranchId = intent.getIntExtra(EXTRA_BRANCH_ID, 0)
        if (extraBranchId > 0) configStore.saveBranchId(extraBranchId)
        // The same two kiosk calls repeat in onResume, so they are reapplied each time the
        // activity returns to the foreground.
        KioskController.applyImmersive(this)
        KioskController.configureLockTaskPackages(this)
        requestRuntimePermissionsIfNeeded()
        setContent { LauncherRoot() }
        // Only onCreate schedules this start, so activation is checked once, 5 000 ms later,
        // against the config at that moment.
        scheduleBackgroundServicesStart()
    }

    override fun onResume() {
        super.onResume()
        KioskController.applyImmersive(this)
        KioskController.configureLockTaskPackages(this)
        resumePendingUpdateIfAllowed()
    }

    /**
     * The flag is set only after the activation check passes. A call on an unactivated terminal
     * therefore leaves it false and returns without starting anything.
     */
    private fun startBackgroundServices() {
        if (backgroundServicesStarted) return
        val cfg = configStore.current
        if (!cfg.isActivated) return
        backgroundServicesStarted = true
        PosTerminalService.start(this)
        // NodeRuntimeService starts only in LOCAL WhatsApp mode. PosTerminalService starts in
        // every mode once the terminal is activated.
        if (cfg.whatsappMode == WhatsappMode.LOCAL) {
            NodeRuntimeService.start(this)
        }
    }

    private fun scheduleBackgroundServicesStart() {
        // Because this runs in lifecycleScope, destroying the activity within the delay cancels
        // the coroutine, and this instance starts no services.
        lifecycleScope.launch {
            delay(SERVICE_START_DELAY_MS)
            startBackgroundServices()
        }
    }

    private fun requestRuntimePermissionsIfNeeded() {
        // As device owner the app grants permissions through policy and never shows a system
        // dialog.
        if (KioskController.isDeviceOwner(this)) {
            grantManagedRuntimePermissions()
            return
        }
        // The list depends on the API level: API 31+ adds the two Bluetooth permissions and API
        // 33+ adds notifications. Granted ones are filtered out, so on API 33 with notifications
        // already allowed only the two Bluetooth permissions are requested. Below API 31 the list
        // is empty and no request is made.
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
        // Returns early only on API 26+ when the app is neither device owner nor allowed to
        // request package installs. Below API 26 the pending install is always resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !KioskController.isDeviceOwner(this)
            && !packageManager.canRequestPackageInstalls()
        ) {
            return
        }
        // A new coroutine is launched on every onResume that passes the check.
        lifecycleScope.launch { updateChecker.resumePendingInstall() }
    }

    private fun grantManagedRuntimePermissions() {
        // Returns quietly if the DevicePolicyManager service is unavailable.
        val dpm = getSystemService(DevicePolicyManager::class.java) ?: return
        val admin = BelteLixDeviceAdminReceiver.componentName(this)
        // Any exception inside is captured and discarded. A failure partway through the loop
        // leaves the remaining permissions ungranted.
        runCatching {
            dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
            // requestedPermissions can be null when the manifest declares none, and orEmpty turns
            // that into no iterations.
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

/**
 * Launcher shell. Holds no business logic; defers every navigation decision to
 * [LauncherViewModel], and only translates the ViewModel's one-shot effects into
 * Activity launches.
 */
@Composable
fun LauncherRoot(vm: LauncherViewModel = hiltViewModel()) {
    // Each new state value recomposes the tree below, including the Crossfade target.
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current

    // Whatever the result code, returning from a child screen re-runs `evaluateEntry`,
    // so the decision is based on real state rather than on the result.
    val activationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.evaluateEntry()
    }
    val printerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.evaluateEntry()
    }
    // Returning from the kiosk calls a separate ViewModel entry rather than evaluateEntry, so the
    // launcher can show the IDLE start screen instead of re-routing at once.
    val kioskLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.onReturnedFromKiosk()
    }

    // Null when the context is not an Activity, in which case the dashboard branch skips finish.
    val activity = ctx as? Activity

    // Keyed on Unit, so the collection starts once and lasts as long as this composable stays in
    // the composition. Each nav event maps to exactly one launch.
    LaunchedEffect(Unit) {
        vm.nav.collect { nav ->
            when (nav) {
                LauncherViewModel.Nav.ACTIVATION     -> activationLauncher.launch(Intent(ctx, ActivationActivity::class.java))
                LauncherViewModel.Nav.PRINTER        -> printerLauncher.launch(Intent(ctx, PrinterSetupActivity::class.java))
                LauncherViewModel.Nav.KIOSK          -> kioskLauncher.launch(Intent(ctx, KioskActivity::class.java))
                // The dashboard is started without a result callback and the launcher finishes
                // itself. CLEAR_TOP with SINGLE_TOP reuses an existing dashboard instance instead
                // of stacking a new one.
                LauncherViewModel.Nav.DASHBOARD      -> {
                    ctx.startActivity(
                        Intent(ctx, AdminDashboardActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    activity?.finish()
                }
            }
        }
    }

    // Crossfade animates each change of step. The label only names the animation for tooling.
    Crossfade(targetState = state.step, label = "launcher") { step ->
        when (step) {
            LauncherViewModel.Step.CHECKING     -> CenterStatus("Checking Cloud POS…", spinner = true)
            LauncherViewModel.Step.UNAVAILABLE  -> UnavailableScreen(state.reason, onRetry = vm::retry)
            // Back from the kiosk: start the POS again, or long-press for the dashboard.
            LauncherViewModel.Step.IDLE         -> StartScreen(onStart = vm::startPos, onAdmin = vm::evaluateEntry)
            // LOADING shows a bare spinner.
            else                                -> CenterStatus("", spinner = true)
        }
    }
}

/** A single ready-to-start control, not a spinner. */
@Composable
private fun StartScreen(onStart: () -> Unit, onAdmin: () -> Unit) {
    // Two entry points: the button calls onStart, and only a long-press on the circular mark calls
    // onAdmin. A plain tap on the mark does nothing.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Brand mark. Long-press unlocks admin.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(brandLight, brand)))
                .pointerInput(Unit) { detectTapGestures(onLongPress = { onAdmin() }) },
            contentAlignment = Alignment.Center,
        ) {
            Text("NP", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
        }
        Text("Nimbus POS", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 20.dp))
        Text("Nimbus Cloud POS Terminal", color = muted, modifier = Modifier.padding(top = 4.dp))

        // Fixed at 280 by 56 dp, with the theme's ok color as its background.
        Button(
            onClick = onStart,
            colors = ButtonDefaults.buttonColors(containerColor = ok),
            modifier = Modifier.padding(top = 40.dp).size(width = 280.dp, height = 56.dp),
        ) {
            Text("Start POS", fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Centered status column: with empty text only the spinner shows, and with spinner false and empty
 * text the column is blank.
 */
@Composable
private fun CenterStatus(text: String, spinner: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (spinner) CircularProgressIndicator(color = brandLight)
        // An empty string adds no Text, which is how the LOADING step gets a bare spinner.
        if (text.isNotEmpty()) Text(text, color = muted, modifier = Modifier.padding(top = 16.dp))
    }
}

/** Shown when Cloud POS is unavailable, with an optional reason and a retry control. */
@Composable
private fun UnavailableScreen(reason: String?, onRetry: () -> Unit) {
    // Fills the screen with the danger color, so every text and button color inside is chosen to
    // contrast with it.
    Box(
        modifier = Modifier.fillMaxSize().background(danger),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Cloud POS is currently unavailable",
                color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            )
            // A null reason omits the line entirely, and an empty string still adds a blank Text
            // with its top padding.
            reason?.let {
                Text(it, color = Color.White.copy(alpha = 0.85f), modifier = Modifier.padding(top = 12.dp))
            }
            // Uses inverted colors, white with danger text, to stand out on the danger background.
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = danger),
                modifier = Modifier.padding(top = 28.dp).size(width = 200.dp, height = 52.dp),
            ) {
                Text("Retry Check", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
