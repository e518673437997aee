/*
 * Fetches the enabled scales from the POS server, checks that each one answers on TCP, and pushes
 * one downloaded price file to all of them in parallel. refresh and syncPrices both run on the IO
 * dispatcher and load devices through the same base-then-root URL fallback. Each writes its result
 * into a single volatile snapshot, which current() returns without blocking. refresh only probes
 * reachability and carries earlier upload flags forward. syncPrices marks the snapshot as syncing,
 * downloads the prices once and sends the same bytes to every scale. A failure while loading
 * devices or downloading prices replaces the snapshot with an error and an empty device list.
 */
package com.beltelix.pos.scales

import com.beltelix.pos.core.config.ConfigStore
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Loads configured scales from POS and uploads the price file to them over TCP.
 */
@Singleton
class ScaleSyncManager @Inject constructor(
    private val client: OkHttpClient,
    private val configStore: ConfigStore,
) {
    data class Device(
        val id: Long,
        val name: String,
        val connectionType: String,
        val ip: String,
        val port: Int,
        val model: String,
        val protocol: String,
    )

    data class DeviceStatus(
        val device: Device,
        val connected: Boolean,
        val uploaded: Boolean = false,
        val detail: String,
    )

    data class Snapshot(
        val devices: List<DeviceStatus> = emptyList(),
        val error: String? = null,
        val syncing: Boolean = false,
    ) {
        /**
         * These counts are recomputed from devices on every read, so they always match the list
         * they sit on.
         */
        val connectedCount: Int get() = devices.count { it.connected }
        val uploadedCount: Int get() = devices.count { it.uploaded }
        val totalCount: Int get() = devices.size
    }

    /**
     * Both operations replace the whole object, so a reader of current() gets one complete
     * snapshot rather than a half-built one.
     */
    @Volatile
    private var latest: Snapshot = Snapshot()

    fun current(): Snapshot = latest

    suspend fun refresh(): Snapshot = withContext(Dispatchers.IO) {
        // The error snapshot has no devices, so the upload flags from earlier snapshots are
        // dropped as well.
        val devices = runCatching { loadDevices() }.getOrElse { error ->
            return@withContext Snapshot(error = error.message ?: "Cannot load scales").also { latest = it }
        }
        // The probes run concurrently and coroutineScope waits for all of them, so one refresh
        // takes about as long as the slowest connect, at most CONNECT_TIMEOUT_MS.
        val statuses = coroutineScope {
            devices
                .map { device ->
                    async { probe(device) }
                }
                .awaitAll()
        }
        statuses
            .map { status ->
                // Keep the uploaded flag from the previous snapshot while the scale stays reachable
                val previous = latest.devices.firstOrNull { it.device.id == status.device.id }
                // Example: a scale that was uploaded and still connects keeps true. If it is
                // unreachable once, the flag becomes false and stays false on later refreshes
                // until the next syncPrices.
                status.copy(uploaded = status.connected && previous?.uploaded == true)
            }
            .let { Snapshot(devices = it) }
            .also { latest = it }
    }

    suspend fun syncPrices(): Snapshot = withContext(Dispatchers.IO) {
        // Set before any network work so current() shows progress. Every return below builds a
        // fresh Snapshot, whose syncing defaults to false.
        latest = latest.copy(syncing = true)
        val devices = runCatching { loadDevices() }.getOrElse { error ->
            return@withContext Snapshot(error = error.message ?: "Cannot load scales").also { latest = it }
        }
        // Unlike refresh, which returns an empty list without an error, an empty device list is an
        // error here.
        if (devices.isEmpty()) return@withContext Snapshot(error = "No scales configured").also { latest = it }
        val prices = runCatching { downloadPrices() }.getOrElse { error ->
            return@withContext Snapshot(error = error.message ?: "Cannot download prices").also { latest = it }
        }
        val statuses = coroutineScope {
            devices.map { device -> async { upload(device, prices) } }
                .awaitAll()
        }
        Snapshot(devices = statuses).also { latest = it }
    }

    private fun loadDevices(): List<Device> {
        val cfg = configStore.current
        // The exception thrown by check is caught by runCatching in both callers, and its message
        // becomes the snapshot error.
        check(cfg.isActivated) { "BelteLix is not activated" }
        val url = candidateUrls("GetScales.php?CO=${URLEncoder.encode(cfg.co, Charsets.UTF_8.name())}&branch=${cfg.branchId}")
        val array = JSONArray(getFirst(url, "GetScales.php endpoint unavailable"))
        return buildList {
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                // A missing "enabled" field counts as 1, so only an explicit 0 skips the entry.
                if (o.optInt("enabled", 1) == 0) continue
                // connection_type is lowercased so that "TCP" passes the "tcp" checks. A port of 0
                // or -5 falls back to 4001.
                add(Device(
                    id = o.optLong("id"),
                    name = o.optString("name", "Scale"),
                    connectionType = o.optString("connection_type", "tcp").lowercase(Locale.ROOT),
                    ip = o.optString("terminal_ip"),
                    port = o.optInt("terminal_port", DEFAULT_PORT).let { if (it > 0) it else DEFAULT_PORT },
                    model = o.optString("model"),
                    protocol = o.optString("protocol", "standard"),
                ))
            }
        }
    }

    private fun downloadPrices(): ByteArray {
        val cfg = configStore.current
        val url = candidateUrls("scales.php?CO=${URLEncoder.encode(cfg.co, Charsets.UTF_8.name())}")
        return getFirstBytes(url, "Scales prices endpoint unavailable")
    }

    /**
     * Success only means the port accepted a connection. The socket is closed at once and nothing
     * is sent.
     */
    internal fun probe(device: Device): DeviceStatus {
        if (device.connectionType != "tcp") {
            return DeviceStatus(device, connected = false, detail = "USB price sync is not supported")
        }
        if (device.ip.isBlank()) return DeviceStatus(device, connected = false, detail = "Missing IP address")
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(device.ip, device.port), CONNECT_TIMEOUT_MS)
            }
            DeviceStatus(device, connected = true, detail = "Connected ${device.ip}:${device.port}")
        }.getOrElse { error ->
            DeviceStatus(device, connected = false, detail = error.message ?: "Connection failed")
        }
    }

    /**
     * The price bytes are written raw. Any exception, including one after a successful connect,
     * reports connected = false.
     */
    internal fun upload(device: Device, prices: ByteArray): DeviceStatus {
        if (device.connectionType != "tcp") {
            return DeviceStatus(device, connected = false, detail = "USB price sync is not supported")
        }
        if (device.ip.isBlank()) return DeviceStatus(device, connected = false, detail = "Missing IP address")
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(device.ip, device.port), CONNECT_TIMEOUT_MS)
                socket.soTimeout = IO_TIMEOUT_MS
                socket.getOutputStream().use { out ->
                    out.write(prices)
                    out.flush()
                }
            }
            DeviceStatus(device, connected = true, uploaded = true, detail = "Uploaded ${prices.size} bytes")
        }.getOrElse { error ->
            DeviceStatus(device, connected = false, detail = error.message ?: "Upload failed")
        }
    }

    private fun candidateUrls(relative: String): List<String> {
        val base = configStore.current.posBaseUrl.trimEnd('/')
        val root = base.replace(Regex("/Dev$", RegexOption.IGNORE_CASE), "")
        return listOf("$base/$relative", "$root/$relative").distinct()
    }

    private fun getFirst(urls: List<String>, errorMessage: String): String {
        return String(getFirstBytes(urls, errorMessage), Charsets.UTF_8)
    }

    /**
     * Only the last failure message is kept. After every URL fails, it is appended to errorMessage
     * in the thrown IllegalStateException.
     */
    private fun getFirstBytes(urls: List<String>, errorMessage: String): ByteArray {
        var lastError: String? = null
        urls.forEach { url ->
            runCatching {
                client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    // This non-local return leaves getFirstBytes straight from inside the inline
                    // lambdas, so later URLs are not tried.
                    return response.body?.bytes()?.takeIf { it.isNotEmpty() }
                        ?: error("Empty response")
                }
            }.onFailure { error ->
                lastError = error.message
            }
        }
        error(errorMessage + (lastError?.let { ": $it" } ?: ""))
    }

    /**
     * Both timeouts are in milliseconds and apply to each scale separately.
     */
    private companion object {
        const val DEFAULT_PORT = 4001
        const val CONNECT_TIMEOUT_MS = 3_000
        const val IO_TIMEOUT_MS = 8_000
    }

}
