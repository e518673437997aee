/*
 * Checks which fingerprint devices listed by the branch API accept a TCP connection. refresh runs
 * on the IO dispatcher, gets the list from loadDevices and probes each device in turn. Every fetch
 * or parse failure yields an empty list, so no statuses are returned.
 */
package com.beltelix.pos.fingerprint

import com.beltelix.pos.core.config.ConfigStore
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Verifies the branch's ZKTeco devices are reachable on the LAN (TCP connect
 * to each device's data port). Device list comes from the API.
 */
@Singleton
class FingerprintManager @Inject constructor(
    private val client: OkHttpClient,
    private val moshi: Moshi,
    private val configStore: ConfigStore,
) {

    private companion object {
        /**
         * Used when a device entry has no port.
         */
        const val ZK_PORT = 4370
    }

    /** Reachability result for a single device. */
    data class DeviceStatus(val id: Long, val name: String, val address: String, val ok: Boolean)

    suspend fun refresh(): List<DeviceStatus> = withContext(Dispatchers.IO) {
        loadDevices().map { d ->
            val port = d.port ?: ZK_PORT
            val ip = d.ip.orEmpty()
            // Any connect exception, such as refused, timed out or unresolved, becomes ok = false,
            // and use closes the socket.
            val reachable = runCatching {
                // Probes run one after another, so a list of 4 unreachable devices can take about
                // 10 seconds.
                Socket().use { it.connect(InetSocketAddress(ip, port), 2500) }
            }.isSuccess
            DeviceStatus(d.id, d.name ?: "device", "$ip:$port", reachable)
        }
    }

    private fun loadDevices(): List<DeviceDto> {
        val cfg = configStore.current
        // A store that is not activated makes no request.
        if (!cfg.isActivated) return emptyList()
        val url = "${cfg.posBaseUrl}/GetFingerprintDevices.php?CO=${cfg.co}&branch=${cfg.branchId}"
        return runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val body = resp.body?.string() ?: return@use emptyList()
                // The parameterized type is needed because List<DeviceDto> loses its element type
                // at runtime.
                val type = Types.newParameterizedType(List::class.java, DeviceDto::class.java)
                moshi.adapter<List<DeviceDto>>(type).fromJson(body) ?: emptyList()
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Defaults let entries with missing fields still parse.
     */
    data class DeviceDto(
        @Json(name = "id") val id: Long = 0,
        @Json(name = "name") val name: String? = null,
        @Json(name = "ip") val ip: String? = null,
        @Json(name = "port") val port: Int? = null,
    )
}
