/*
 * Exercises the admin dashboard under Robolectric with HostRunner. Each bridge call is checked by
 * what it visibly causes: started intents, toasts, alert dialogs, the state JSON the activity
 * pushes to the page through window.__onState, and what Host records on its devices, backend and
 * drive. Every test calls activate() first, then open(), which finishes the page load and waits
 * for the first state push. State, toasts and device jobs arrive asynchronously, so checks poll
 * through await, state and toast instead of reading once. Bot(botState) backs the tests that need
 * the bot, and use closes it at the end.
 */
package com.beltelix.pos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.beltelix.pos.backup.BackupWorker
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.ui.admin.AdminDashboardActivity
import com.beltelix.stubs.FolderDocumentsProvider
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(HostRunner::class)
class DashboardTest {
    /**
     * Bot state from which the first test's assertions follow. The ready flag and phone show up
     * under whatsapp, aiEnabled yields the server message "AI enabled", and the single order gives
     * an orders count of 1.
     */
    private val botState = JSONObject("""{"whatsapp":{"ready":true,"phone":"+38761000111"},"aiEnabled":true,
        "orders":[{"id":1,"source":"whatsapp","name":"Ana","total":"12.50"}],"messages":4,"aiReplies":2}""")

    /**
     * Runs after every test, so the Drive account set by the backup test does not carry over into
     * the next test's sign-in.
     */
    @After fun noSignIn() { System.clearProperty("beltelix.google.account") }

    /**
     * setup() creates, starts and resumes the activity before the WebView is looked up.
     */
    private fun open(): Pair<AdminDashboardActivity, WebView> {
        val activity = Robolectric.buildActivity(AdminDashboardActivity::class.java).setup().get()
        // The page view must be the first child of the content frame; any other layout fails this
        // cast.
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // The renderer's part: the page finished loading.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // The first refresh ends before a test acts: of two refreshes in flight the last to end wins.
        state(web) { it.has("server") }
        return activity to web
    }

    /**
     * Reads only the newest pushed script. For "window.__onState({...});" the wrapper is stripped
     * and the rest parsed, and await keeps retrying while nothing matches until. A test waiting
     * for a key such as deviceHealth therefore skips earlier states that lack it.
     */
    private fun state(web: WebView, until: (JSONObject) -> Boolean): JSONObject = await(what = "dashboard state") {
        shadowOf(web).lastEvaluatedJavascript?.removePrefix("window.__onState(")?.removeSuffix(");")
            ?.let(::JSONObject)?.takeIf(until)
    }

    /**
     * When await gives up with an AssertionError, the rethrown message adds the text of the toast
     * shown last.
     */
    private fun toast(text: String) = try {
        await(what = "toast $text") { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    @Test
    fun pushesTheStateOfEverySourceToThePage() {
        activate()
        Bot(botState).use {
            val (_, web) = open()
            assertEquals("file:///android_asset/dashboard/index.html", shadowOf(web).lastLoadedUrl)
            val s = state(web) { it.has("deviceHealth") }
            assertEquals("+38761000111", s.getJSONObject("whatsapp").getString("phone"))
            assertTrue(s.getJSONObject("whatsapp").getBoolean("ok"))
            assertEquals("AI enabled", s.getJSONObject("server").getString("msg"))
            assertEquals(1, s.getJSONObject("stats").getInt("orders"))
            assertEquals("Counter", s.getJSONObject("printers").getString("msg"))
            assertEquals("3/4 connected", s.getJSONObject("portPrinters").getString("msg"))
            val dessert = s.getJSONObject("portPrinters").getJSONArray("devices").getJSONObject(3)
            assertEquals(listOf("Dessert", false), listOf(dessert.getString("name"), dessert.getBoolean("configured")))
            assertEquals("1/2 device(s) reachable", s.getJSONObject("fingerprint").getString("msg"))
            assertEquals("Connected 1/1 - Tap Sync to upload prices", s.getJSONObject("scales").getString("msg"))
            val ecr = s.getJSONArray("ecr")
            assertEquals(listOf(true, false), listOf(ecr.getJSONObject(0).getBoolean("ok"), ecr.getJSONObject(1).getBoolean("ok")))
            assertEquals("no USB device", ecr.getJSONObject(1).getString("msg"))
            assertEquals("Reachable", s.getJSONObject("posServer").getString("msg"))
            assertTrue(s.getJSONObject("internet").getBoolean("ok"))
            assertFalse(s.getJSONObject("backup").getJSONObject("gdrive").getBoolean("connected"))
        }
    }

    @Test
    fun bridgeOpensScreensAndGuardsCloseAndReset() {
        activate()
        val (activity, _) = open()
        val bridge = activity.Bridge()
        fun next() = shadowOf(app).nextStartedActivity
        bridge.openPos(); idle(0)
        assertEquals("KioskActivity", pending(next()))
        bridge.openSettings(); idle(0)
        assertEquals("SettingsActivity", pending(next()))
        bridge.openWifi(); idle(0)
        assertEquals("WifiSetupActivity", pending(next()))
        bridge.retry("printers"); idle(0)
        assertEquals("PrinterSetupActivity", pending(next()))
        bridge.openExternal("https://wa.me/38761000111"); idle(0)
        assertEquals("https://wa.me/38761000111", next().dataString)
        bridge.backupOpenFolder(); idle(0)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, next().action)
        bridge.closeDashboard(); idle(0)
        assertEquals("Dashboard is locked on this tablet", ShadowToast.getTextOfLatestToast())
        assertEquals("""{"ok":false,"error":"Incorrect password"}""", bridge.resetActivation("guess"))
        assertTrue(ConfigStore(app).current.isActivated)
    }

    @Test
    fun exitAsksTheBackendForThePassword() {
        activate()
        val (activity, _) = open()
        activity.Bridge().requestExit(); idle(0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val input = shadowOf(dialog).view as EditText
        input.setText("guess")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("Wrong password")
        assertTrue(dialog.isShowing)
        input.setText(File(Host.posBackend.dataDir, "exit-password.txt").readText().trim())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val home = await(what = "home chooser") { shadowOf(app).nextStartedActivity }
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cashDrawerAndTestPrintReachThePrinters() {
        activate()
        val (activity, _) = open()
        val bridge = activity.Bridge()
        bridge.openCashDrawer()
        toast("Cash drawer command sent")
        // The printer stand-in stores a job once the connection ends, which can be after the toast.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), await(what = "drawer pulse") { Host.devices.received(Host.RECEIPT_PRINTER).singleOrNull() })
        bridge.testPrint()
        toast("Port printers: 3 printed, 0 failed")
        await(what = "test prints") {
            Host.devices.received(Host.RECEIPT_PRINTER).size == 2 &&
                listOf(Host.KITCHEN, Host.BAR, Host.PICKUP).all { Host.devices.received(it).size == 1 }
        }
    }

    @Test
    fun aiSwitchAndReloadReachTheBot() {
        activate()
        Bot(botState).use { bot ->
            val (activity, web) = open()
            activity.Bridge().aiToggle(false)
            await(what = "AI off") { !bot.state.getBoolean("aiEnabled") }
            state(web) { it.optJSONObject("server")?.optString("msg") == "AI disabled" }
            activity.Bridge().restartAll()
            toast("AI settings reloaded successfully")
            assertTrue(bot.state.has("aiReloadedAt"))
        }
    }

    @Test
    fun scalesSyncUploadsPricesAndExportWritesTheFolder() {
        activate()
        val (activity, web) = open()
        activity.Bridge().retry("scales")
        val prices = File(Host.posBackend.dataDir, "scales.tms").readBytes()
        await(what = "scale upload") { Host.devices.received(Host.SCALE).isNotEmpty() }
        assertArrayEquals(prices, Host.devices.received(Host.SCALE).single())
        state(web) { it.optJSONObject("scales")?.optString("msg") == "Connected 1/1 - Prices uploaded 1/1" }

        val folder = Files.createTempDirectory("usb").toFile()
        val tree = FolderDocumentsProvider.register(folder)
        activity.Bridge().createScalesFolder(); idle(0)
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        // The picker's answer: the folder the user chose.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        toast("Saved JHSCALE/A_000.TMS")
        assertArrayEquals(prices, File(folder, "JHSCALE/A_000.TMS").readBytes())
    }

    @Test
    fun backupDownloadsAndUploadsToTheConnectedDrive() {
        activate()
        val daily = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("beltelix_daily_backup").get()
        assertEquals(listOf(java.util.concurrent.TimeUnit.DAYS.toMillis(1)), daily.map { it.periodicityInfo?.repeatIntervalMillis })
        // The scheduled run is left out of what follows: the worker is run by hand below.
        androidx.work.WorkManager.getInstance(app).cancelUniqueWork("beltelix_daily_backup").result.get()
        val backups = File(app.getExternalFilesDir("Documents"), "BelteLix Backup").apply { deleteRecursively() }
        System.setProperty("beltelix.google.account", "owner@shop.example")
        Bot(botState).use {
            val (activity, web) = open()
            activity.Bridge().gdriveConnect(); idle(0)
            val signIn = shadowOf(app).nextStartedActivity
            // The sign-in service's answer.
            shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, Intent(signIn))
            val gdrive = state(web) { it.getJSONObject("backup").getJSONObject("gdrive").getBoolean("connected") }
                .getJSONObject("backup").getJSONObject("gdrive")
            assertEquals("owner@shop.example", gdrive.getString("email"))

            val result = runBlocking { TestListenableWorkerBuilder<BackupWorker>(app).build().doWork() }
            assertEquals(ListenableWorker.Result.success(), result)
            val local = backups.listFiles()!!.single()
            val files = Host.drive.files().let { all -> (0 until all.length()).map(all::getJSONObject) }
                .filter { it.getString("owner") == "owner@shop.example" }
            val folder = files.single { it.getString("name") == "BelteLix Backup" }
            assertEquals("backup-owner@mail.example", folder.getJSONArray("permissions").getJSONObject(0).getString("emailAddress"))
            val uploaded = files.single { it.getString("name") == local.name }
            assertEquals(folder.getString("id"), uploaded.getJSONArray("parents").getString(0))
            assertArrayEquals(local.readBytes(), Host.drive.content(uploaded.getString("id")))

            // backupNow and gdriveLogout are judged only by the state they push: a
            // saved-and-uploaded message, then connected false.
            activity.Bridge().backupNow()
            state(web) { it.getJSONObject("backup").getString("msg").startsWith("Saved locally and uploaded") }
            activity.Bridge().gdriveLogout()
            state(web) { !it.getJSONObject("backup").getJSONObject("gdrive").getBoolean("connected") }
        }
    }
}
