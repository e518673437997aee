/*
 * Robolectric tests that drive the app's device-facing classes against the local backend run by
 * Host. They cover scale price export into a picked folder, scale sync errors, payment terminal
 * and fingerprint reader probes, health snapshots, and device-owner lock task mode. Each test
 * activates first and then builds the class under test directly, passing the OkHttp client and
 * Moshi instance held as fields. Some tests point the activation at an unreachable or wrong host
 * partway through. One test rewrites the backend's GetScales.json and restores it in a finally
 * block, so later tests see the stock file.
 */
package com.beltelix.pos

import android.app.admin.DevicePolicyManager
import com.beltelix.pos.core.kiosk.BelteLixDeviceAdminReceiver
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.core.net.ConnectivityObserver
import com.beltelix.pos.core.net.HealthRepository
import com.beltelix.pos.di.NetworkModule
import com.beltelix.pos.ecr.EcrManager
import com.beltelix.pos.fingerprint.FingerprintManager
import com.beltelix.pos.health.HealthMonitor
import com.beltelix.pos.scales.ScaleSyncManager
import com.beltelix.pos.scales.ScalesExporter
import com.beltelix.pos.ui.kiosk.KioskActivity
import com.beltelix.stubs.FolderDocumentsProvider
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class DevicesTest {
    /**
     * Built through NetworkModule's provider functions rather than injection; JUnit makes a new
     * test instance per method, so each test gets its own client and Moshi.
     */
    private val client = NetworkModule.provideOkHttpClient()
    private val moshi = NetworkModule.provideMoshi()

    @Test
    fun scalePricesOverwriteALongerFileInThePickedFolder() {
        val config = activate()
        // The expected bytes are the backend's own scales.tms, so the export must reproduce
        // exactly what the backend serves.
        val prices = File(Host.posBackend.dataDir, "scales.tms").readBytes()
        val folder = Files.createTempDirectory("scales").toFile()
        val exporter = ScalesExporter(app, client, config)
        File(folder, "JHSCALE").mkdirs()
        // The old file is the 52-character sentence repeated three times, 156 bytes, which the
        // test relies on being longer than the new data. The byte-for-byte check below then also
        // proves that no stale tail is left after the overwrite.
        File(folder, "JHSCALE/A_000.TMS").writeText("an older and much longer price file than the new one".repeat(3))
        // register exposes the temp folder as the picked document tree, and the Ok result carries
        // the relative path that was written.
        assertEquals(ScalesExporter.Result.Ok("JHSCALE/A_000.TMS"), runBlocking { exporter.exportTo(FolderDocumentsProvider.register(folder)) })
        assertArrayEquals(prices, File(folder, "JHSCALE/A_000.TMS").readBytes())
    }

    @Test
    fun scaleErrorsAndTheRootFallback() {
        val config = activate()
        val sync = ScaleSyncManager(client, config)
        // An empty JSON array from GetScales is expected to turn into the "No scales configured"
        // error, not a success with no prices.
        File(Host.posBackend.dataDir, "GetScales.json").writeText("[]")
        try {
            assertEquals("No scales configured", runBlocking { sync.syncPrices() }.error)
            // The backend without /Dev: the stand-in serves only /Dev/, so both candidates fail.
            config.saveActivation("DEMO", "127.0.0.1:${Host.posBackend.port}/x", 7)
            assertTrue(runBlocking { sync.refresh() }.error!!.startsWith("GetScales.php endpoint unavailable: HTTP"))
            // Once activation is cleared, both refresh and exportTo must fail with the same
            // not-activated message.
            config.clearActivation()
            assertEquals("BelteLix is not activated", runBlocking { sync.refresh() }.error)
            assertEquals(ScalesExporter.Result.Error("BelteLix is not activated"),
                runBlocking { ScalesExporter(app, client, config).exportTo(FolderDocumentsProvider.treeUri()) })
        } finally {
            // Copies the stock file back from the repository's stubs folder, a path relative to
            // the working directory, even when an assertion above failed.
            File("stubs/pos-backend/GetScales.json").copyTo(File(Host.posBackend.dataDir, "GetScales.json"), overwrite = true)
        }
    }

    @Test
    fun terminalsReadersAndDeviceHealthAreProbed() {
        val config = activate()
        Host.online(app)
        val ecr = runBlocking { EcrManager(app, client, moshi, config).refresh() }
        // Expected in this order: the card terminal answers and the wallet terminal does not.
        assertEquals(listOf("card" to true, "wallet" to false), ecr.map { it.payMethod to it.ok })
        val readers = runBlocking { FingerprintManager(client, moshi, config).refresh() }
        // Of the two loopback readers, only the one on 14370 is expected to respond.
        assertEquals(listOf("127.0.0.1:14370" to true, "127.0.0.1:14371" to false), readers.map { it.address to it.ok })
        val health = runBlocking { HealthMonitor(app, ConnectivityObserver(app), HealthRepository(client, config)).snapshot() }
        assertTrue(health.online && health.backendReachable)
        // Loopback port 1 is expected to refuse connections, so the next snapshot must report the
        // backend unreachable and give a non-blank detail.
        config.saveActivation("DEMO", "127.0.0.1:1", 7)
        val down = runBlocking { HealthMonitor(app, ConnectivityObserver(app), HealthRepository(client, config)).snapshot() }
        assertTrue(!down.backendReachable && down.backendDetail.isNotBlank())
    }

    @Test
    fun deviceOwnerLocksTheTaskAndReleasesItForSystemAccess() {
        activate()
        val admin = BelteLixDeviceAdminReceiver.componentName(app)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val kiosk = Robolectric.buildActivity(KioskActivity::class.java).setup().get()
        KioskController.exitKiosk(kiosk)
        // The lock task allow-list is configured only after the admin component has been made
        // device owner.
        shadowOf(dpm).setDeviceOwner(admin)
        KioskController.configureLockTaskPackages(kiosk)
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        KioskController.enterKiosk(kiosk)
        val am = app.getSystemService(android.app.ActivityManager::class.java)
        assertEquals(android.app.ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        // Releasing for system access must leave lock task mode entirely, not just pin a different
        // task.
        KioskController.releaseForSystemAccess(kiosk)
        assertEquals(android.app.ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // Creating the launcher is expected to set the auto-grant permission policy that is
        // checked next.
        Robolectric.buildActivity(com.beltelix.pos.ui.launcher.LauncherActivity::class.java).create()
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT, dpm.getPermissionPolicy(admin))
    }
}
