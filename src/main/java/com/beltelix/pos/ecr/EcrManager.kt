/*
 * Fetches the branch's terminal list over HTTP, drops disabled entries, and turns each remaining
 * one into an EcrStatus through either a TCP connect attempt or a USB presence check. refresh is
 * the only public entry point, and it runs the fetch and every probe one after another on the IO
 * dispatcher. Failures are never thrown: they become an empty list or a failed status.
 */
package com.beltelix.pos.ecr

import android.content.Context
import android.hardware.usb.UsbManager
import com.beltelix.pos.core.config.ConfigStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Wraps `GetECRSettings.php` and probes reachability.
 *
 * For TCP/IP terminals: opens a short-lived TCP connection with a 2.5s timeout —
 * reflects whether the terminal is listening.
 *
 * For USB-serial terminals: we can only check whether a USB device is currently
 * attached.
 */
@Singleton
class EcrManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
    private val moshi: Moshi,
    private val configStore: ConfigStore,
) {

    /**
     * Probes are sequential, so several silent TCP terminals can each add up to 2.5 s to this
     * call.
     */
    suspend fun refresh(): List<EcrStatus> = withContext(Dispatchers.IO) {
        loadTerminals()
            .filter { it.enabled != 0 }
            .map { t ->
                val kind = t.connectionType ?: "tcp"
                // A missing connection_type means TCP, and so does any value other than exactly
                // "usb", including "USB".
                if (kind == "usb") probeUsb(t) else probeTcp(t)
            }
    }

    private fun loadTerminals(): List<EcrTerminalDto> {
        val cfg = configStore.current
        // Before activation no request is made, and refresh returns an empty list.
        if (!cfg.isActivated) return emptyList()
        val url = "${cfg.posBaseUrl}/GetECRSettings.php" +
            "?CO=${cfg.co}&branch=${cfg.branchId}"
        // Network errors, non-2xx responses, an empty body and malformed JSON all become an empty
        // list, which callers cannot tell apart from a branch with no terminals.
        return runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val body = resp.body?.string() ?: return@use emptyList()
                val type = Types.newParameterizedType(
                    List::class.java,
                    EcrTerminalDto::class.java,
                )
                moshi.adapter<List<EcrTerminalDto>>(type).fromJson(body).orEmpty()
            }
        }.getOrElse { emptyList() }
    }

    private fun probeTcp(t: EcrTerminalDto): EcrStatus {
        val host = t.terminalIp.orEmpty()
        // A missing IP or port falls back to an empty host or port 0 instead of skipping the
        // probe.
        val port = t.terminalPort ?: 0
        val addr = "$host:$port"
        val (ok, detail) = runCatching {
            // Success means only that the TCP handshake finished within 2500 ms; the socket closes
            // at once and no protocol data is sent.
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 2500)
            }
            true to "reachable"
        }.getOrElse { false to (it.message ?: "unreachable") }
        return EcrStatus(id = t.id, payMethod = t.payMethod ?: "terminal",
            address = addr, ok = ok, detail = detail)
    }

    private fun probeUsb(t: EcrTerminalDto): EcrStatus {
        val mgr = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        var present = false
        if (mgr != null) {
            val devices = mgr.deviceList
            // Any attached USB device counts, not necessarily this terminal's, so every USB
            // terminal gets the same result.
            present = devices != null && devices.isNotEmpty()
        }
        return EcrStatus(
            id = t.id,
            payMethod = t.payMethod ?: "terminal",
            address = "USB ${t.serialPort ?: "(?)"}",
            ok = present,
            detail = if (present) "device present" else "no USB device",
        )
    }
}
