/*
 * Drives three Compose screens through their activities on a 1024 by 768 dp display, then checks
 * what they leave behind. That means the saved ConfigStore values, the activity result, and the
 * services and activities started or stopped, as recorded by Robolectric's shadow application. The
 * compose rule is empty because each test launches its own activity through open(), which waits
 * for the first composition before any node is looked up. Permissions, the bonded Bluetooth device
 * and the Wi-Fi scan results are set up before the screen that shows them is opened.
 */
package com.beltelix.pos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.PrinterTransport
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.ui.printer.PrinterSetupActivity
import com.beltelix.pos.ui.printer.PrinterSetupViewModel
import com.beltelix.pos.ui.settings.SettingsActivity
import com.beltelix.pos.ui.wifi.WifiSetupActivity
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(HostRunner::class)
@Config(qualifiers = "w1024dp-h768dp")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * onActivity runs its block before it returns, so the lateinit is set by the time it is read.
     * waitForIdle lets the first composition settle before any node is queried.
     */
    private fun <A : Activity> open(cls: Class<A>): A {
        lateinit var activity: A
        ActivityScenario.launch(cls).onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    @Test
    fun printerSetupScansSelectsTestsAndSavesTheDefaultPrinter() {
        activate(printer = null)
        // The permissions are granted, then the adapter gets one bonded device, whose MAC the
        // screen must list once it opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        val activity = open(PrinterSetupActivity::class.java)
        compose.onNodeWithText("MAC: 00:11:22:33:44:55").assertExists()
        // With no printer selected yet, Save is disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The Network tab sweeps the real subnet, so the manual address goes in through its model.
        ViewModelProvider(activity)[PrinterSetupViewModel::class.java].selectNetwork("127.0.0.1:${Host.RECEIPT_PRINTER}")
        // The scale field starts at 100. Once cleared, it is found again by its empty text, since
        // text is how the field is picked out.
        compose.onNode(hasText("100") and hasSetTextAction()).performTextClearance()
        compose.onNode(hasText("") and hasSetTextAction()).performTextInput("30")
        compose.onNodeWithText("Save").performClick()
        // 30 is refused with the same 50 to 800 range that ConfigStore clamps to.
        compose.onNodeWithText("Print scale must be between 50 and 800").assertExists()
        compose.onNode(hasText("30") and hasSetTextAction()).performTextClearance()
        compose.onNode(hasText("") and hasSetTextAction()).performTextInput("250")
        // Test sends a print to the host's receipt printer port; the wait ends once that port has
        // received any bytes.
        compose.onNodeWithText("Test").performClick()
        await(what = "test print") { Host.devices.received(Host.RECEIPT_PRINTER).isNotEmpty() }
        // Save stores a NETWORK printer with the chosen address and scale 250, sets RESULT_OK and
        // finishes the activity.
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        val cfg = ConfigStore(app).current
        assertEquals(PrinterTransport.NETWORK, cfg.defaultPrinter?.transport)
        assertEquals("127.0.0.1:${Host.RECEIPT_PRINTER}", cfg.defaultPrinter?.address)
        assertEquals(250, cfg.printScale)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsSaveTheModeAndStartOrStopTheBot() {
        activate()
        val activity = open(SettingsActivity::class.java)
        // The screen shows a text containing RAM, matched as a substring.
        compose.onNodeWithText("RAM", substring = true).assertExists()
        compose.onNodeWithText("Remote — use a remote server").performClick()
        // The URL is typed with a trailing slash and space; both are gone from the saved
        // apiBaseUrl.
        compose.onNode(hasSetTextAction()).performTextInput("https://bot.example/ ")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Saved.").assertExists()
        assertEquals(WhatsappMode.REMOTE, ConfigStore(app).current.whatsappMode)
        assertEquals("https://bot.example", ConfigStore(app).current.apiBaseUrl)
        // Saving in remote mode stops the local NodeRuntimeService. Saving in local mode starts it
        // again and clears the remote URL.
        assertEquals("NodeRuntimeService", pending(shadowOf(app).nextStoppedService))
        compose.onNodeWithText("Local — run on this device").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals("NodeRuntimeService", pending(shadowOf(app).nextStartedService))
        assertEquals(null, ConfigStore(app).current.remoteApiBaseUrl)
        // Printer setup and Wi-Fi setup each start their own activity, and Close finishes this
        // one.
        compose.onNodeWithText("Printer setup").performClick()
        assertEquals("PrinterSetupActivity", pending(shadowOf(app).nextStartedActivity))
        compose.onNodeWithText("Wi-Fi setup").performClick()
        assertEquals("WifiSetupActivity", pending(shadowOf(app).nextStartedActivity))
        compose.onNodeWithText("Close").performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * Each BSSID ends in the level digit, so every result is distinct. A higher level argument
     * gives a weaker signal: 1 maps to -41 dBm and 5 to -45 dBm.
     */
    private fun network(ssid: String, capabilities: String, level: Int) = ScanResult().apply {
        SSID = ssid
        BSSID = "aa:bb:cc:00:00:0$level"
        this.capabilities = capabilities
        this.level = -40 - level
    }

    @Test
    fun wifiSetupListsNetworksChecksThePasswordAndAddsTheNetwork() {
        Host.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            network("Cafe", "[WPA2-PSK-CCMP][ESS]", 1), network("Cafe", "[WPA2-PSK-CCMP][ESS]", 5),
            network("Lobby", "[ESS]", 2), network("", "[ESS]", 3)))
        open(WifiSetupActivity::class.java)
        // Four scan results show as two networks: the two Cafe entries count once, and the one
        // with an empty SSID is left out.
        compose.onNodeWithText("2 network(s) found").assertExists()
        compose.onNodeWithText("Cafe").performClick()
        // short has 5 characters, below the minimum of 8, so the hint shows and Connect stays
        // disabled. Appending -enough makes short-enough, 12 characters, which enables it.
        compose.onNode(hasSetTextAction()).performTextInput("short")
        compose.onNodeWithText("Use 8 to 63 printable characters.").assertExists()
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("-enough")
        compose.onNodeWithText("Connect").assertIsEnabled().performClick()
        compose.waitForIdle()
        // Connect hands the network to the system add-networks screen with exactly one suggestion
        // in its list.
        val add = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, add.action)
        assertEquals(1, add.getParcelableArrayListExtra<android.net.wifi.WifiNetworkSuggestion>(Settings.EXTRA_WIFI_NETWORK_LIST)!!.size)
        // Settings opens the system Wi-Fi settings screen.
        compose.onNodeWithText("Settings").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
