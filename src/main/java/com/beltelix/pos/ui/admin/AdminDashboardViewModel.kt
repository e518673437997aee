/*
 * Builds the admin dashboard as one JSON string. Each refresh queries the bot API, health monitor,
 * ECR terminals, fingerprint devices, scales and port printers in parallel. It then folds those
 * results together with the config, the local backup file and the Drive state into a JSONObject
 * that is published through a StateFlow. A loop started in init repeats this while viewModelScope
 * lives, and scale sync, AI toggling and backups each trigger extra refreshes after they act.
 * Backup progress lives in two mutable fields that buildJson reads on every refresh, so each
 * change to them is followed by a refresh to become visible.
 */
package com.beltelix.pos.ui.admin

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltelix.pos.backup.BackupRepository
import com.beltelix.pos.backup.DriveUploader
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.net.BotApiRepository
import com.beltelix.pos.core.net.dto.BotStatsDto
import com.beltelix.pos.core.net.dto.BotStatusDto
import com.beltelix.pos.ecr.EcrManager
import com.beltelix.pos.ecr.EcrStatus
import com.beltelix.pos.fingerprint.FingerprintManager
import com.beltelix.pos.health.HealthMonitor
import com.beltelix.pos.print.PortPrinterManager
import com.beltelix.pos.scales.ScaleSyncManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Admin dashboard state, exposed as a JSON string through [json] and
 * refreshed every [REFRESH_MS] milliseconds.
 */
@HiltViewModel
class AdminDashboardViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: BotApiRepository,
    private val healthMonitor: HealthMonitor,
    private val ecrManager: EcrManager,
    private val fingerprintManager: FingerprintManager,
    private val scaleSyncManager: ScaleSyncManager,
    private val portPrinterManager: PortPrinterManager,
    private val backupRepository: BackupRepository,
    private val driveUploader: DriveUploader,
    private val configStore: ConfigStore,
) : ViewModel() {

    /**
     * Starts with a placeholder holding only whatsapp, update and an empty ecr array, so observers
     * get valid JSON before the first refresh ends; consumers must tolerate missing keys until
     * then.
     */
    private val _json = MutableStateFlow(loadingJson())
    val json: StateFlow<String> = _json.asStateFlow()

    /** Last backup outcome surfaced in the dashboard JSON. Null = no message yet. */
    private var backupMsg: String? = null
    private var backupRunning = false

    /**
     * The loop ends when viewModelScope is cancelled. Each round waits for refreshOnce to finish
     * before delaying, so loop rounds never overlap one another, though refresh() and the action
     * methods can run alongside them.
     */
    init {
        // Auto-refresh every REFRESH_MS.
        viewModelScope.launch {
            while (true) {
                refreshOnce()
                delay(REFRESH_MS)
            }
        }
    }

    /**
     * Synchronous read of the latest published JSON, for callers that do not collect the flow.
     */
    fun currentJson(): String = _json.value

    /**
     * Fire-and-forget: returns at once and the new JSON arrives later on json. Several calls may
     * run in parallel, and the one that finishes last writes the value that stays.
     */
    fun refresh() { viewModelScope.launch { refreshOnce() } }

    private suspend fun refreshOnce() {
        // coroutineScope runs the eight sources concurrently, so a refresh takes about as long as
        // its slowest source. If any source throws, the other calls are cancelled, the exception
        // leaves refreshOnce and _json keeps its previous value.
        val values = coroutineScope {
            val statusDeferred = async { api.status() }
            val statsDeferred = async { api.stats() }
            val aiDeferred = async { api.globalStatus() }
            val healthDeferred = async { healthMonitor.snapshot() }
            val ecrDeferred = async { ecrManager.refresh() }
            val fpDeferred = async { fingerprintManager.refresh() }
            val scalesDeferred = async { scaleSyncManager.refresh() }
            val portPrintersDeferred = async { portPrinterManager.refresh() }
            // Awaiting in sequence only collects the results; the work already runs in parallel
            // because every async above has started.
            RefreshValues(
                status = statusDeferred.await(),
                stats = statsDeferred.await(),
                ai = aiDeferred.await(),
                health = healthDeferred.await(),
                ecr = ecrDeferred.await(),
                fp = fpDeferred.await(),
                scales = scalesDeferred.await(),
                portPrinters = portPrintersDeferred.await(),
            )
        }
        // Only the finished string is published, so observers never see a half-built dashboard.
        _json.value = buildJson(
            status = values.status,
            stats = values.stats,
            ai = values.ai,
            health = values.health,
            ecr = values.ecr,
            fp = values.fp,
            scales = values.scales,
            portPrinters = values.portPrinters,
        )
    }

    /** Uploads current prices to the scales, then refreshes the dashboard. */
    fun syncScales() {
        // refreshOnce runs only after syncPrices returns, so this refresh shows the state after
        // the upload.
        viewModelScope.launch {
            scaleSyncManager.syncPrices()
            refreshOnce()
        }
    }

    fun toggleAi(enabled: Boolean) {
        viewModelScope.launch {
            // The switch is sent first; the refresh that follows reads the AI state back through
            // globalStatus, so the server message shows what the server now reports.
            api.setGlobal(enabled)
            refresh()
        }
    }

    /**
     * Older backup flow: downloads the backup, then tries a Drive upload
     * whose outcome is ignored.
     */
    private fun backupNowLegacy() {
        viewModelScope.launch {
            backupMsg = "Backing up…"
            refresh()
            when (val r = backupRepository.download()) {
                is BackupRepository.Result.Ok -> {
                    // Best-effort Drive upload; failures don't fail the local backup.
                    runCatching { driveUploader.upload(r.file) }
                    backupMsg = "Saved ${r.file.name} (${r.size / 1024} KB)"
                    refresh()
                }
                is BackupRepository.Result.Error -> {
                    backupMsg = "Backup failed: ${r.message}"
                    refresh()
                }
            }
        }
    }

    /**
     * Admin backup:
     *   1. Downloads the bot server's encrypted backup.
     *   2. If Google Drive is connected, uploads that encrypted file to Drive.
     */
    fun backupNow() {
        // A call made while a backup is in progress returns without launching a second one.
        if (backupRunning) return
        viewModelScope.launch {
            backupRunning = true
            backupMsg = "Downloading encrypted backup..."
            refresh()

            // download() gives Ok with the file and its size, or Error. On Error the flag is
            // cleared before the early return so later backups are not blocked, and the Drive step
            // is skipped.
            val local = when (val r = backupRepository.download()) {
                is BackupRepository.Result.Ok -> r
                is BackupRepository.Result.Error -> {
                    backupMsg = "Backup failed: ${r.message}"
                    backupRunning = false
                    refresh()
                    return@launch
                }
            }

            // The Drive step is optional: without a connected account the local file is the final
            // result and the message tells the admin to connect.
            if (!driveUploader.isConnected()) {
                backupMsg =
                    "Saved locally: ${local.file.name} (${local.size / 1024} KB). Connect Google Drive to upload."
                backupRunning = false
                refresh()
                return@launch
            }

            backupMsg = "Saved locally. Uploading to BelteLix Backup..."
            refresh()

            // Each upload outcome only changes the message, and the local file is kept whatever
            // happens. The upload can still report NotConnected even after the isConnected check
            // above passed.
            when (val drive = driveUploader.upload(local.file)) {
                is DriveUploader.Result.Ok -> {
                    backupMsg =
                        "Saved locally and uploaded. Folder shared with backup-owner@mail.example"
                }
                DriveUploader.Result.NotConnected -> {
                    backupMsg = "Saved locally. Google Drive is not connected."
                }
                is DriveUploader.Result.Error -> {
                    backupMsg = "Saved locally, but Drive failed: ${drive.message}"
                }
            }
            // Cleared only after the upload ends, so backup.running in the JSON stays true through
            // both the download and the upload.
            backupRunning = false
            refresh()
        }
    }

    /**
     * Config, backup file and Drive fields are read here at build time, not taken from the refresh
     * results. Nullable API results fall back to defaults: a null status gives ok false for both
     * whatsapp and server. Putting a Kotlin null, as with phone or qr, drops that key from the
     * object.
     */
    private fun buildJson(
        status: BotStatusDto?,
        stats: BotStatsDto?,
        ai: Boolean?,
        health: HealthMonitor.Snapshot,
        ecr: List<EcrStatus>,
        fp: List<FingerprintManager.DeviceStatus>,
        scales: ScaleSyncManager.Snapshot,
        portPrinters: PortPrinterManager.Snapshot,
    ): String {
        val cfg = configStore.current
        val printer = cfg.defaultPrinter
        // The newest file sets backup.ok, and lastBackupAt and lastSize fall back to 0 when there
        // is none. The message prefers backupMsg, so after any backup has run, its last status
        // replaces the file name for the rest of this ViewModel's life.
        val lastBackup: File? = backupRepository.latestBackup()
        val o = JSONObject()
        // WhatsApp — from the bot status
        o.put("whatsapp", JSONObject()
            .put("ok", status?.ready == true)
            .put("phone", status?.phone)
            .put("qr", status?.qr))
        // Update — local version name only; no server-side update check
        o.put("update", JSONObject()
            .put("ok", true)
            .put("upToDate", true)
            .put("version", appVersionName())
            .put("msg", "v${appVersionName()}"))
        // Printer — default printer from the config
        o.put("printers", JSONObject()
            .put("ok", printer != null)
            .put("msg", printer?.name ?: "No printer selected"))
        // Ok needs at least one printer and all of them connected. For example, 2 of 3 connected
        // gives false, and 0 of 0 also gives false.
        o.put("portPrinters", JSONObject()
            .put("ok", portPrinters.totalCount > 0 && portPrinters.connectedCount == portPrinters.totalCount)
            .put("msg", portPrintersMsg(portPrinters))
            .put("devices", JSONArray().apply {
                portPrinters.devices.forEach { status ->
                    put(JSONObject()
                        .put("id", status.device.id)
                        .put("name", status.device.name)
                        .put("ip", status.device.ip)
                        .put("port", status.device.port)
                        .put("configured", status.device.configured)
                        .put("ok", status.ok))
                }
            }))
        // Server — reachable when the status was fetched; message from the AI switch
        o.put("server", JSONObject()
            .put("ok", status != null)
            .put("msg", when (ai) {
                // The message follows the AI flag rather than status, so a null flag reads as
                // unreachable even when status was fetched and ok is true.
                true -> "AI enabled"
                false -> "AI disabled"
                null -> "Bot server unreachable"
            }))
        // Fingerprint — ok when any device is reachable
        o.put("fingerprint", JSONObject()
            .put("ok", fp.any { it.ok })
            .put("msg", fpMsg(fp)))
        // Uses the same all-connected rule as the port printers. The per-device entries copy each
        // device's settings along with its connected and uploaded state.
        o.put("scales", JSONObject()
            .put("ok", scales.totalCount > 0 && scales.connectedCount == scales.totalCount)
            .put("syncing", scales.syncing)
            .put("branchId", cfg.branchId)
            .put("msg", scalesMsg(scales))
            .put("devices", JSONArray().apply {
                scales.devices.forEach { cs ->
                    put(JSONObject()
                        .put("id", cs.device.id)
                        .put("name", cs.device.name)
                        .put("connectionType", cs.device.connectionType)
                        .put("ip", cs.device.ip)
                        .put("port", cs.device.port)
                        .put("model", cs.device.model)
                        .put("protocol", cs.device.protocol)
                        .put("connected", cs.connected)
                        .put("uploaded", cs.uploaded)
                        .put("detail", cs.detail))
                }
            }))
        // Backup — latest local file plus Drive upload state
        o.put("backup", JSONObject()
            .put("ok", lastBackup != null)
            .put("msg", backupMsg ?: lastBackup?.name?.let { "Saved locally: $it" } ?: "No backup yet")
            .put("lastBackupAt", lastBackup?.lastModified() ?: 0L)
            .put("lastSize", lastBackup?.length() ?: 0L)
            .put("running", backupRunning)
            .put("gdrive", JSONObject()
                .put("connected", driveUploader.isConnected())
                .put("email", driveUploader.accountEmail())
                .put("lastUploadAt", driveUploader.lastUploadAt())
                .put("lastUploadFile", driveUploader.lastUploadFile())))
        // Internet / disk — from HealthMonitor
        o.put("internet", JSONObject()
            .put("ok", health.online)
            .put("msg", if (health.online) "Online" else "No internet"))
        // The threshold is strict: exactly 1.0 GB free counts as not ok.
        o.put("disk", JSONObject()
            .put("ok", health.freeStorageGb > 1.0)
            .put("msg", "${health.freeStorageGb} GB free"))
        o.put("posServer", JSONObject()
            .put("ok", health.backendReachable)
            .put("msg", health.backendDetail))
        // gpuPercent and temperatureC may be null. JSONObject.NULL keeps the key present with a
        // JSON null, whereas putting a Kotlin null would remove it.
        o.put("deviceHealth", JSONObject()
            .put("ramUsedMb", health.ramUsedMb)
            .put("ramTotalMb", health.ramTotalMb)
            .put("appRamMb", health.appRamMb)
            .put("cpuPercent", health.cpuPercent)
            .put("gpuPercent", health.gpuPercent ?: JSONObject.NULL)
            .put("temperatureC", health.temperatureC ?: JSONObject.NULL))
        // Stats — zero when the bot server gave none
        o.put("stats", JSONObject()
            .put("orders", stats?.orders ?: 0L)
            .put("sales", stats?.sales ?: 0.0)
            .put("wa_messages", stats?.waMessages ?: 0L)
            .put("ai_replies", stats?.aiReplies ?: 0L))
        // These are always empty arrays that keep the keys present in the output.
        o.put("sessions", JSONArray())
        o.put("failedOrders", JSONArray())
        // ECR — one entry per terminal
        val ecrArr = JSONArray()
        // connection_type is fixed to tcp for every terminal, and the remaining fields are copied
        // from each EcrStatus.
        ecr.forEach { d ->
            ecrArr.put(JSONObject()
                .put("id", d.id)
                .put("ok", d.ok)
                .put("connection_type", "tcp")
                .put("pay_method", d.payMethod)
                .put("addr", d.address)
                .put("msg", d.detail)
                .put("icon", ""))
        }
        o.put("ecr", ecrArr)
        return o.toString()
    }

    /**
     * For example, three devices with two reachable gives "2/3 device(s) reachable", and an empty
     * list gets its own message instead of 0/0.
     */
    private fun fpMsg(fp: List<FingerprintManager.DeviceStatus>): String =
        if (fp.isEmpty()) "No devices configured"
        else "${fp.count { it.ok }}/${fp.size} device(s) reachable"

    /**
     * Order matters: an active sync wins over an error, and an error wins over the counts. With 4
     * scales, 3 connected and 2 uploaded, the result is "Connected 3/4 - Prices uploaded 2/4";
     * with none uploaded, it prompts for a sync.
     */
    private fun scalesMsg(scales: ScaleSyncManager.Snapshot): String =
        when {
            scales.syncing -> "Connecting and uploading prices..."
            scales.error != null -> scales.error
            scales.totalCount == 0 -> "No scales configured"
            scales.uploadedCount > 0 ->
                "Connected ${scales.connectedCount}/${scales.totalCount} - Prices uploaded ${scales.uploadedCount}/${scales.totalCount}"
            else ->
                "Connected ${scales.connectedCount}/${scales.totalCount} - Tap Sync to upload prices"
        }

    /**
     * An error wins over the counts. With no error and no devices, the result is its own message
     * rather than 0/0.
     */
    private fun portPrintersMsg(snapshot: PortPrinterManager.Snapshot): String =
        when {
            snapshot.error != null -> snapshot.error
            snapshot.totalCount == 0 -> "No port printers configured"
            else -> "${snapshot.connectedCount}/${snapshot.totalCount} connected"
        }

    private fun loadingJson(): String = JSONObject()
        .put("whatsapp", JSONObject().put("ok", false))
        .put("update", JSONObject().put("ok", false).put("msg", "Loading…"))
        .put("ecr", JSONArray())
        .toString()

    /**
     * Falls back to "1.0" both when versionName is null and when the package lookup throws.
     */
    private fun appVersionName(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    } catch (_: Throwable) { "1.0" }

    private companion object {
        /**
         * This is the pause between the end of one refresh and the start of the next, so the real
         * period is 15 seconds plus the refresh time.
         */
        const val REFRESH_MS = 15_000L
    }

    /**
     * Carries the eight awaited results out of coroutineScope and into buildJson.
     */
    private data class RefreshValues(
        val status: BotStatusDto?,
        val stats: BotStatsDto?,
        val ai: Boolean?,
        val health: HealthMonitor.Snapshot,
        val ecr: List<EcrStatus>,
        val fp: List<FingerprintManager.DeviceStatus>,
        val scales: ScaleSyncManager.Snapshot,
        val portPrinters: PortPrinterManager.Snapshot,
    )
}
