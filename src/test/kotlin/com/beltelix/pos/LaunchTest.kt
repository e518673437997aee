/*
 * Robolectric and Compose tests of the launch path. LauncherActivity routes to activation or the
 * dashboard, starts services after a delay, and gates the kiosk on a health check held in
 * LauncherViewModel. ActivationActivity accepts a typed or scanned code. Started activities and
 * services are read from the shadow application's queues. nextOwnActivity drains that queue and
 * skips intents for other packages, and pending reduces an intent to a class name. Timing is
 * checked by advancing with idle on both sides of each expected moment.
 */
package com.beltelix.pos

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.ui.activation.ActivationActivity
import com.beltelix.pos.ui.launcher.LauncherActivity
import com.beltelix.pos.ui.launcher.LauncherViewModel
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class LaunchTest {
    /**
     * An empty rule launches nothing itself; each test starts its own activity, and the rule finds
     * whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    // Built directly and not waited on for idle: the launcher navigates while it is being created.
    private fun launch(intent: Intent = Intent(app, LauncherActivity::class.java)): Activity =
        Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()

    /**
     * Each non-null intent is removed from the queue as it is read. Intents for other packages are
     * dropped for good, and null means the queue is empty.
     */
    private fun nextOwnActivity(): Intent? {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.component?.packageName == app.packageName) return next
        }
    }

    @Test
    fun notActivatedOpensActivation() {
        launch()
        assertEquals("ActivationActivity", pending(await(what = "activation") { nextOwnActivity() }))
    }

    @Test
    fun activatedOpensDashboardAndSavesTheBranchExtra() {
        activate()
        // The branch_id extra of 9 must end up in the saved configuration.
        val launcher = launch(Intent(app, LauncherActivity::class.java).putExtra("branch_id", 9))
        assertEquals("AdminDashboardActivity", pending(await(what = "the dashboard") { nextOwnActivity() }))
        assertTrue(launcher.isFinishing)
        assertEquals(9, ConfigStore(app).current.branchId)
    }

    @Test
    fun servicesStartFiveSecondsAfterLaunchOnlyNodeInLocalMode() {
        // With WhatsApp in REMOTE mode, the Node runtime must stay stopped while the terminal
        // service still starts.
        activate().saveWhatsappMode(WhatsappMode.REMOTE, "https://bot.example")
        // Robolectric keeps the finished launcher alive until it is destroyed, so its own start fires.
        launch()
        // Four seconds in, nothing has started; two more seconds puts the check past the
        // five-second mark.
        idle(4)
        assertEquals(null, shadowOf(app).peekNextStartedService())
        idle(2)
        // Drains every queued service into a set of class names, so start order does not matter.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { pending(it) }.toSet()
        assertTrue(started.toString(), "PosTerminalService" in started)
        assertFalse(started.toString(), "NodeRuntimeService" in started)
    }

    @Test
    fun activationSavesTheCodeAndClosesWithOk() {
        Host.start()
        lateinit var activity: Activity
        ActivityScenario.launch(ActivationActivity::class.java).onActivity { activity = it }
        // The button stays disabled while the code field is empty.
        compose.onNodeWithText("Activate").assertIsNotEnabled()
        // A code for branch 3 must save co DEMO, the backend's loopback host and port, and branch
        // 3.
        compose.onNode(hasSetTextAction()).performTextInput(Host.activationCode(branch = 3))
        compose.onNodeWithText("Activate").performClick()
        compose.waitForIdle()
        val cfg = ConfigStore(app).current
        assertEquals(listOf("DEMO", "127.0.0.1:${Host.posBackend.port}", 3), listOf(cfg.co, cfg.host, cfg.branchId))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun badCodeShowsTheReasonAndScannedCodeFillsTheField() {
        Host.start()
        lateinit var activity: Activity
        ActivityScenario.launch(ActivationActivity::class.java).onActivity { activity = it }
        compose.onNode(hasSetTextAction()).performTextInput("not a code!")
        compose.onNodeWithText("Activate").performClick()
        // A malformed code keeps the activity open and shows the parser's reason.
        compose.onNodeWithText("Invalid activation code (delimiter not found)").assertExists()
        assertFalse(activity.isFinishing)

        // The scan action takes its value from this system property. It is cleared in finally so
        // no later test gets a scanned code.
        System.setProperty("beltelix.scan.code", Host.activationCode(co = "SCAN"))
        try {
            compose.onNodeWithText("Scan code").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Activate").performClick()
            compose.waitForIdle()
        } finally {
            System.clearProperty("beltelix.scan.code")
        }
        assertEquals("SCAN", ConfigStore(app).current.co)
    }

    /** The view model the launcher's screen holds, from Hilt's factory. */
    private fun gate(launcher: Activity): LauncherViewModel =
        ViewModelProvider(launcher as ComponentActivity)[LauncherViewModel::class.java]

    @Test
    fun healthGateOfflineShowsNoInternet() {
        activate()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // No default network and no active network info make the device look offline to the health
        // gate.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        val vm = gate(launch())
        vm.startPos()
        await(what = "offline") { vm.state.value.step == LauncherViewModel.Step.UNAVAILABLE }
        assertEquals("No internet connection", vm.state.value.reason)
    }

    @Test
    fun healthGateRetriesEveryFiveSecondsUntilTheBackendAnswers() {
        // Port 1 on loopback is expected to be unreachable, yet the launcher still opens the
        // dashboard, because the gate runs only on startPos.
        activate().saveActivation("DEMO", "127.0.0.1:1", 7)
        val launcher = launch() as LauncherActivity
        assertEquals("AdminDashboardActivity", pending(await(what = "the dashboard") { nextOwnActivity() }))
        val vm = gate(launcher)
        vm.startPos()
        await(what = "unreachable") { vm.state.value.step == LauncherViewModel.Step.UNAVAILABLE }
        assertTrue(vm.state.value.reason.orEmpty(), vm.state.value.reason.orEmpty().isNotBlank())
        // Fixing the host through the launcher's own configStore lets a later retry succeed.
        // Nothing starts at four seconds, and the kiosk starts at the five-second retry.
        launcher.configStore.saveActivation("DEMO", "127.0.0.1:${Host.posBackend.port}", 7)
        idle(4)
        assertEquals(null, nextOwnActivity())
        idle(1)
        assertEquals("KioskActivity", pending(await(seconds = 4, what = "the kiosk") { nextOwnActivity() }))
        // Returning from the kiosk resets the step to IDLE, so the Start POS button can run the
        // gate and open the kiosk again.
        vm.onReturnedFromKiosk()
        assertEquals(LauncherViewModel.Step.IDLE, vm.state.value.step)
        compose.onNodeWithText("Start POS").performClick()
        assertEquals("KioskActivity", pending(await(seconds = 4, what = "the kiosk again") { nextOwnActivity() }))
    }
}
