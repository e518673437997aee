/*
 * Hosts an admin dashboard rendered from local HTML in a WebView, with a JavaScript bridge through
 * which the page calls native actions. State flows one way, from the view model's JSON into the
 * page through window.__onState, and is held in pendingJson until the page has finished loading.
 * The page calls back through Bridge for printing, scale export, backups, Google Drive sign-in,
 * kiosk exit and activation reset. Background services start at most once per instance, a fixed
 * delay after creation, and only for an activated configuration. Scale export tries a USB volume
 * first, then a saved fallback folder, then asks the user for a folder and remembers the choice in
 * shared preferences.
 */
package com.beltelix.pos.ui.admin

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.text.InputType
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.app.AlertDialog
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.beltelix.pos.backup.BackupRepository
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.core.net.BotApiRepository
import com.beltelix.pos.core.net.ExitPasswordVerifier
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.node.NodeRuntimeService
import com.beltelix.pos.print.PortPrinterManager
import com.beltelix.pos.print.PrinterManager
import com.beltelix.pos.scales.ScalesExporter
import com.beltelix.pos.service.PosTerminalService
import com.beltelix.pos.ui.activation.ActivationActivity
import com.beltelix.pos.ui.kiosk.KioskActivity
import com.beltelix.pos.ui.printer.PrinterSetupActivity
import com.beltelix.pos.ui.settings.SettingsActivity
import com.beltelix.pos.ui.wifi.WifiSetupActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AdminDashboardActivity : Hilt_AdminDashboardActivity() {

    @Inject lateinit var scalesExporter: ScalesExporter
    @Inject lateinit var backupRepository: BackupRepository
    @Inject lateinit var exitPasswordVerifier: ExitPasswordVerifier
    @Inject lateinit var botApiRepository: BotApiRepository
    @Inject lateinit var printerManager: PrinterManager
    @Inject lateinit var portPrinterManager: PortPrinterManager
    @Inject lateinit var configStore: ConfigStore

    /**
     * Source of the dashboard JSON: pushed through its json flow, and also pulled directly by
     * onPageFinished and Bridge.getStateJson.
     */
    private val vm: AdminDashboardViewModel by viewModels()

    private lateinit var web: WebView
    /**
     * Set true in onPageFinished and never reset. Until then pushState keeps only the latest JSON
     * in pendingJson, so earlier states are overwritten rather than queued.
     */
    private var pageReady = false
    private var pendingJson: String? = null
    /**
     * Set only after the activation check passes, so services are started at most once per
     * activity instance.
     */
    private var backgroundServicesStarted = false
    /**
     * Records whether the current scale export targets the USB folder. The folder picker callback
     * uses it to choose the preference key to save under, and exportScalesTo uses it on error to
     * choose which saved folder to forget, so it must be set before either runs.
     */
    private var pendingScaleTargetUsb = false

    // SHA-256 od šifre za reset aktivacije — promijeniti ovdje ako se mijenja lozinka.
    private val resetPasswordSha256 = "RESET_PASSWORD_SHA256_PLACEHOLDER"

    /**
     * Created lazily on first use from the bridge; it asks for the account email plus the
     * drive.file scope.
     */
    private val googleSignInClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DRIVE_FILE_SCOPE))
            .build()
        GoogleSignIn.getClient(this, gso)
    }

    /**
     * Keys and values for the scale-folder preferences. The legacy key is only read as a last
     * fallback and is never written here.
     */
    private companion object {
        const val SCALE_PREFS = "beltelix_scales"
        const val LEGACY_SCALE_TREE_URI = "tree_uri"
        const val SCALE_USB_TREE_URI = "usb_tree_uri"
        const val SCALE_FALLBACK_TREE_URI = "fallback_tree_uri"
        const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"
        /**
         * Five seconds, in milliseconds.
         */
        const val SERVICE_START_DELAY_MS = 5_000L
    }

    /**
     * Reading result inside runCatching means a cancelled or failed sign-in throws nothing; in
     * every case vm.refresh re-reads the state so the page shows the current account.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        runCatching { GoogleSignIn.getSignedInAccountFromIntent(result.data).result }
        vm.refresh()
    }

    private val scaleFolderLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == RESULT_OK && uri != null) {
            // Keeps only the read and write grant bits from the returned intent, the only ones
            // takePersistableUriPermission accepts; a null intent gives 0.
            val flags = result.data?.flags?.and(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            ) ?: 0
            // A provider that refuses to persist the grant does not stop the export, which still
            // runs below.
            runCatching { contentResolver.takePersistableUriPermission(uri, flags) }
            // The folder is saved under the USB or the fallback key, as chosen by
            // pendingScaleTargetUsb, so startScaleExport can reuse it next time.
            getSharedPreferences(SCALE_PREFS, MODE_PRIVATE).edit()
                .putString(
                    if (pendingScaleTargetUsb) SCALE_USB_TREE_URI else SCALE_FALLBACK_TREE_URI,
                    uri.toString(),
                )
                .apply()
            exportScalesTo(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kiosk mode is requested here and again on every resume, so it is requested again after
        // openHomeChooserOnce has called releaseForSystemAccess and the user comes back.
        KioskController.enterKiosk(this)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Marks the page ready and sends the buffered JSON, or the current JSON if nothing
                // was buffered, so the page always gets one state once it has loaded.
                override fun onPageFinished(view: WebView, url: String?) {
                    pageReady = true
                    pushState(pendingJson ?: vm.currentJson())
                    pendingJson = null
                }
            }
            // Exposed to the page as window.AndroidNative. Bridge methods are called off the main
            // thread, which is why the methods that touch UI wrap their work in runOnUiThread.
            addJavascriptInterface(Bridge(), "AndroidNative")
        }
        setContentView(web)
        web.loadUrl("file:///android_asset/dashboard/index.html")

        // The flow is collected only while the activity is at least STARTED; collection stops when
        // it is stopped and resumes on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.json.collect { pushState(it) }
            }
        }
        scheduleBackgroundServicesStart()
    }

    override fun onResume() {
        super.onResume()
        KioskController.enterKiosk(this)
        vm.refresh()
    }

    private fun pushState(json: String) {
        if (!pageReady) {
            pendingJson = json
            return
        }
        // The JSON is inserted verbatim as the argument of a JavaScript call, so it must be a
        // valid JavaScript expression.
        web.post { web.evaluateJavascript("window.__onState($json);", null) }
    }

    // POS terminal servis i lokalni bot se nikad ne pale unutar 5 sekundi nakon otvaranja.
    private fun scheduleBackgroundServicesStart() {
        lifecycleScope.launch {
            // The delay runs in lifecycleScope, so if the activity is destroyed within the five
            // seconds, nothing is started.
            delay(SERVICE_START_DELAY_MS)
            startBackgroundServices()
        }
    }

    private fun startBackgroundServices() {
        if (backgroundServicesStarted) return
        val config = configStore.current
        // An unactivated configuration returns without setting the flag. Only one start is
        // scheduled per onCreate, so the services stay off for this instance.
        if (!config.isActivated) return
        backgroundServicesStarted = true
        PosTerminalService.start(this)
        // The Node runtime starts only in LOCAL WhatsApp mode; the POS terminal service starts in
        // every activated mode.
        if (config.whatsappMode == WhatsappMode.LOCAL) {
            NodeRuntimeService.start(this)
        }
    }

    /**
     * Services are stopped first. Then cookies, web storage, WebView cache, history and form data
     * and the nodejs-project folder are wiped, activation is cleared, and ActivationActivity opens
     * in a fresh task that replaces this one.
     */
    private fun resetActivationAndRestart() {
        NodeRuntimeService.stop(this)
        PosTerminalService.stop(this)
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
        web.clearCache(true)
        web.clearHistory()
        web.clearFormData()
        File(filesDir, "nodejs-project").deleteRecursively()
        configStore.clearActivation()
        startActivity(
            Intent(this, ActivationActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK drops every existing activity in the task, so
                // Back cannot return to the dashboard.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
        )
        finish()
    }

    inner class Bridge {
        /**
         * Synchronous pull of the same JSON that pushState sends, for when the page wants state on
         * demand.
         */
        @JavascriptInterface fun getStateJson(): String = vm.currentJson()
        @JavascriptInterface fun refresh() = vm.refresh()
        /**
         * "printers" opens printer setup, "scales" syncs the scales, and any other id only
         * refreshes the state.
         */
        @JavascriptInterface fun retry(id: String) {
            if (id == "printers") {
                runOnUiThread {
                    startActivity(Intent(this@AdminDashboardActivity, PrinterSetupActivity::class.java))
                }
            } else if (id == "scales") {
                vm.syncScales()
            } else {
                vm.refresh()
            }
        }
        @JavascriptInterface fun aiToggle(enabled: Boolean) = vm.toggleAi(enabled)
        @JavascriptInterface fun backupNow() = vm.backupNow()
        @JavascriptInterface fun backupOpenFolder() = runOnUiThread { openBackupFolder() }
        /**
         * Reloads the AI settings through botApiRepository on the main-thread lifecycle scope,
         * shows whether that worked, then refreshes the dashboard.
         */
        @JavascriptInterface fun restartAll() {
            runOnUiThread {
                lifecycleScope.launch {
                    val ok = botApiRepository.refreshAiSettings()
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        if (ok) "AI settings reloaded successfully" else "Failed to reload AI settings",
                        Toast.LENGTH_LONG,
                    ).show()
                    vm.refresh()
                }
            }
        }

        @JavascriptInterface fun openPos() {
            runOnUiThread {
                startActivity(Intent(this@AdminDashboardActivity, KioskActivity::class.java))
            }
        }

        @JavascriptInterface fun openSettings() {
            runOnUiThread {
                startActivity(Intent(this@AdminDashboardActivity, SettingsActivity::class.java))
            }
        }

        @JavascriptInterface fun openWifi() {
            runOnUiThread {
                startActivity(Intent(this@AdminDashboardActivity, WifiSetupActivity::class.java))
            }
        }

        @JavascriptInterface fun requestExit() {
            runOnUiThread {
                showExitPasswordDialog()
            }
        }

        /**
         * The zoom value is passed to the store unchanged; no range check is made here.
         */
        @JavascriptInterface fun setPosZoom(zoom: Int) = configStore.savePosZoom(zoom)
        @JavascriptInterface fun getPosZoom(): Int = configStore.current.posZoom

        @JavascriptInterface fun openCashDrawer() {
            // Shows the failure's message when there is one, and the success text otherwise,
            // including for a failure whose message is null.
            printerManager.openCashDrawer { result ->
                    val msg =
                        result.exceptionOrNull()?.message
                            ?: "Cash drawer command sent"
                    Toast.makeText(this@AdminDashboardActivity, msg, Toast.LENGTH_LONG).show()
                }
        }

        /**
         * The port printer test always runs. It runs after the cashier test finishes, whether that
         * test failed or not, or right away when no default printer is set. A missing "printed" or
         * "failed" array counts as 0.
         */
        @JavascriptInterface fun testPrint() {
            // Held as a lambda so both branches below run the same port printer test. For example,
            // a result with two "printed" entries and no "failed" array shows "2 printed, 0
            // failed".
            val testAllPortPrinters = {
                portPrinterManager.testPrintAll { result ->
                    val printed = result.optJSONArray("printed")?.length() ?: 0
                    val failed = result.optJSONArray("failed")?.length() ?: 0
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        "Port printers: $printed printed, $failed failed",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            val cashier = configStore.current.defaultPrinter
            if (cashier != null) {
                // The port printer test runs from inside this callback, after the failure toast if
                // there is one.
                printerManager.testPrint(cashier) { result ->
                    result.onFailure {
                        Toast.makeText(this@AdminDashboardActivity, "Cashier test print failed: ${it.message}", Toast.LENGTH_LONG).show()
                    }
                    testAllPortPrinters()
                }
            } else {
                Toast.makeText(this@AdminDashboardActivity, "No default cashier printer selected", Toast.LENGTH_LONG).show()
                testAllPortPrinters()
            }
        }

        @JavascriptInterface fun createScalesFolder() {
            runOnUiThread { startScaleExport() }
        }

        /**
         * Any string is parsed as a URI; runCatching absorbs the error when no app can handle the
         * view intent.
         */
        @JavascriptInterface
        fun openExternal(url: String) {
            runOnUiThread {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }

        /**
         * The sign-in result arrives in signInLauncher, which refreshes the dashboard.
         */
        @JavascriptInterface fun gdriveConnect() = runOnUiThread {
            signInLauncher.launch(googleSignInClient.signInIntent)
        }

        @JavascriptInterface fun gdriveLogout() = runOnUiThread {
            // The dashboard refreshes when sign-out completes, whether or not it succeeded.
            googleSignInClient.signOut().addOnCompleteListener { vm.refresh() }
        }

        /**
         * Does not close anything; it only tells the user that the dashboard stays open.
         */
        @JavascriptInterface fun closeDashboard() = runOnUiThread {
            Toast.makeText(this@AdminDashboardActivity, "Dashboard is locked on this tablet", Toast.LENGTH_LONG).show()
        }

        /**
         * Returns a JSON string synchronously to the page. The reset is posted to the UI thread,
         * so {"ok":true} reaches the page before the reset actually runs.
         */
        @JavascriptInterface
        fun resetActivation(password: String): String {
            // The password's UTF-8 bytes are hashed and written as lowercase hex, two digits per
            // byte; for example, byte 10 gives "0a" and byte -1 gives "ff". The result is compared
            // with resetPasswordSha256.
            val hash = java.security.MessageDigest.getInstance("SHA-256")
                .digest(password.toByteArray())
                .joinToString("") { "%02x".format(it) }
            if (hash != resetPasswordSha256) return """{"ok":false,"error":"Incorrect password"}"""
            runOnUiThread { resetActivationAndRestart() }
            return """{"ok":true}"""
        }
    }

    /**
     * The positive button gets a null listener here and its real handler in setOnShowListener, so
     * a wrong password leaves the dialog open; only a successful check dismisses it.
     */
    private fun showExitPasswordDialog() {
        val input = EditText(this).apply {
            hint = "Admin password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine(true)
            setPadding(36, 16, 36, 16)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("System Access")
            .setMessage("Enter the admin password to open Android Home once.")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Open Android Home", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val password = input.text?.toString().orEmpty()
                lifecycleScope.launch {
                    // Verification is a suspend call in lifecycleScope. On Ok the dialog closes
                    // and the home screen opens, and on Error the verifier's message is shown.
                    when (val result = exitPasswordVerifier.verify(password)) {
                        ExitPasswordVerifier.Result.Ok -> {
                            dialog.dismiss()
                            openHomeChooserOnce()
                        }
                        is ExitPasswordVerifier.Result.Error -> {
                            Toast.makeText(this@AdminDashboardActivity, result.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Releases kiosk mode, starts the home screen in a new task and moves this task to the back,
     * which happens even if the home intent failed.
     */
    private fun openHomeChooserOnce() {
        KioskController.releaseForSystemAccess(this)
        val home = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { startActivity(home) }
            .onFailure {
                Toast.makeText(this, "Cannot open Android Home", Toast.LENGTH_LONG).show()
            }
        moveTaskToBack(true)
    }

    private fun startScaleExport() {
        val prefs = getSharedPreferences(SCALE_PREFS, MODE_PRIVATE)
        // Takes the first removable volume that is currently mounted.
        val usbVolume = (getSystemService(StorageManager::class.java))
            ?.storageVolumes
            ?.firstOrNull { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }

        if (usbVolume != null) {
            val usbUri = prefs.getString(SCALE_USB_TREE_URI, null)?.toUri()
            // A saved USB folder is reused only while a persisted write grant for that exact URI
            // still exists.
            if (usbUri != null && hasWritePermission(usbUri)) {
                pendingScaleTargetUsb = true
                exportScalesTo(usbUri)
                return
            }
            pendingScaleTargetUsb = true
            // Asks for access through the volume's own access intent, or through a plain folder
            // picker when that returns null. The chosen folder is saved under the USB key.
            val intent = usbVolume.createAccessIntent(null) ?: Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            launchScaleTreePicker(intent)
            return
        }

        // The fallback key is read first, and the legacy key only when no fallback folder is
        // saved.
        val fallbackUri = (prefs.getString(SCALE_FALLBACK_TREE_URI, null)
            ?: prefs.getString(LEGACY_SCALE_TREE_URI, null))?.toUri()
        if (fallbackUri != null && hasWritePermission(fallbackUri)) {
            pendingScaleTargetUsb = false
            exportScalesTo(fallbackUri)
            return
        }

        // No usable folder is saved, so the user picks one, which is then stored under the
        // fallback key.
        pendingScaleTargetUsb = false
        launchScaleTreePicker(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
    }

    private fun hasWritePermission(uri: Uri?): Boolean {
        if (uri == null) return false
        // Compares URIs for exact equality, so a write grant on a different tree URI does not
        // count.
        return contentResolver.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }
    }

    private fun launchScaleTreePicker(intent: Intent) {
        // Asks for read, write, persistable and prefix grants, so the picked tree can be persisted
        // and its children written.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
        )
        scaleFolderLauncher.launch(intent)
    }

    private fun exportScalesTo(treeUri: Uri) {
        Toast.makeText(this, "Downloading scales file...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            when (val result = scalesExporter.exportTo(treeUri)) {
                is ScalesExporter.Result.Ok -> {
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        "Saved ${result.fileName}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                is ScalesExporter.Result.Error -> {
                    // On failure, the saved folder for the current target is forgotten, so the
                    // next export asks for a folder again instead of reusing it.
                    val prefKey = if (pendingScaleTargetUsb) SCALE_USB_TREE_URI else SCALE_FALLBACK_TREE_URI
                    getSharedPreferences(SCALE_PREFS, MODE_PRIVATE)
                        .edit()
                        .remove(prefKey)
                        .apply()
                    Toast.makeText(
                        this@AdminDashboardActivity,
                        "Scale export failed: ${result.message}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    private fun openBackupFolder() {
        // FileProvider.getUriForFile throws when the backup directory is not covered by the
        // provider's paths; runCatching turns that into null, which goes to the picker fallback
        // below.
        val uri = runCatching {
            FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                backupRepository.backupDir(),
            )
        }.getOrNull()
        if (uri != null) {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                // The view intent is started only if some installed app resolves it; otherwise
                // control falls through to the folder picker.
                setDataAndType(uri, "resource/folder")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            if (viewIntent.resolveActivity(packageManager) != null) {
                startActivity(viewIntent)
                return
            }
        }

        // Fallback: the system folder picker, started on Android O and later at a fixed initial
        // location. If it cannot start, a toast is shown.
        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                putExtra(
                    android.provider.DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2Fcom.beltelix.pos%2Ffiles%2FDocuments%2FBelteLix%20Backup"),
                )
            }
        }
        runCatching { startActivity(picker) }
            .onFailure { Toast.makeText(this, "Cannot open backup folder", Toast.LENGTH_LONG).show() }
    }
}
