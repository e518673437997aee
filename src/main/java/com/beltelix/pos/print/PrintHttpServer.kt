/*
 * Accepts print requests on a loopback-only socket, checks the caller's Origin against the POS
 * host read from the printer config, and passes each POST body to PrinterManager or
 * PortPrinterManager. start() runs the accept loop on one pool thread and hands each accepted
 * socket to another pool thread. That thread parses the request line and headers with readLine,
 * reads exactly Content-Length bytes, and writes a single JSON response through respond before the
 * socket closes. The running flag is shared by start, stop and the accept loop: stop clears it and
 * closes the server socket, so the blocked accept() throws and the loop ends.
 */
package com.beltelix.pos.print

import android.util.Log
import java.io.BufferedInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Tiny localhost HTTP listener for print requests.
 * POST /print/ports -> 200/207/422; POST /print/{html,text,raw} -> 202 or 409 without a default printer;
 * unknown paths -> 404, malformed requests -> 400; OPTIONS -> 204 (CORS/PNA preflight).
 * Browsers may call it only from the POS origin: a request from any other Origin gets 403.
 * Blocking ServerSocket + cached thread pool.
 */
class PrintHttpServer(
    private val printerManager: PrinterManager,
    private val portPrinterManager: PortPrinterManager
) {

    private companion object {
        const val TAG = "PrintHttpServer"
        const val PORT = 9101
        /**
         * Body cap of 2 MiB; a Content-Length of 0, one above this cap, or one that does not parse
         * is answered with 400 before any body bytes are read.
         */
        const val MAX_BODY_BYTES = 2 * 1024 * 1024
        /**
         * Upper bound on one request or header line; readLine returns what it has collected once
         * it holds this many bytes.
         */
        const val MAX_HEADER_LINE_BYTES = 8 * 1024
    }

    /**
     * Unbounded cached pool: one thread holds the accept loop for the server's lifetime, and each
     * accepted connection gets its own thread.
     */
    private val workers = Executors.newCachedThreadPool()
    /**
     * Volatile so the accept loop sees stop() clearing it from another thread.
     */
    @Volatile private var running = false
    private var server: ServerSocket? = null

    fun start() {
        // A second start() while running returns without opening another socket.
        if (running) return
        running = true
        workers.execute {
            val ss = try {
                ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1")).also { server = it }
            } catch (t: Throwable) {
                // Cleared so that start() can be called again after the bind fails, for example
                // when the port is already in use.
                running = false
                Log.e(TAG, "Print API failed to start", t)
                return@execute
            }
            Log.i(TAG, "Print API listening on http://127.0.0.1:$PORT")

            while (running) {
                // When stop() closes the socket, accept() throws; running is false by then, so the
                // error is not logged and the while condition ends the loop.
                val socket = runCatching { ss.accept() }.getOrElse {
                    if (running) Log.e(TAG, "accept failed", it)
                    null
                } ?: continue
                // A client that stalls or resets only ends its own request.
                workers.execute { runCatching { handle(socket) }.onFailure { Log.w(TAG, "request failed", it) } }
            }
        }
    }

    fun stop() {
        running = false
        // Closing the socket is what unblocks the pending accept().
        runCatching { server?.close() }
        server = null
        // Interrupts in-flight handler threads as well as the accept-loop thread.
        workers.shutdownNow()
    }

    private fun handle(socket: Socket) {
        // use closes the socket on every return path, which matches the Connection: close header;
        // the 5 s soTimeout makes a stalled client's read throw, and the runCatching in start()
        // catches it.
        socket.use { s ->
            s.soTimeout = 5_000
            val input = BufferedInputStream(s.getInputStream())

            // EOF before any line means the client disconnected, so nothing is sent back.
            val requestLine = readLine(input) ?: return
            val parts = requestLine.split(' ')
            val method = parts.getOrElse(0) { "" }
            // The query string is dropped, so /print/text?x=1 routes the same as /print/text.
            val path = parts.getOrElse(1) { "" }.substringBefore('?')

            var contentLength = 0
            var origin: String? = null
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    // Only the last Content-Length header counts; a non-numeric value becomes 0
                    // and is then rejected with 400.
                    contentLength = line.substringAfter(':').trim().toIntOrNull() ?: 0
                }
                if (line.startsWith("Origin:", ignoreCase = true)) origin = line.substringAfter(':').trim()
            }

            // Requests without an Origin come from apps on the device, not from web pages.
            if (origin != null && !origin.equals(posOrigin(), ignoreCase = true)) {
                respond(s, 403, """{"ok":false,"error":"Origin not allowed"}""")
                return
            }

            // Preflight is answered only after the Origin check, so a preflight from a foreign
            // page gets 403 instead of the CORS headers.
            if (method == "OPTIONS") {
                respond(s, 204, "")
                return
            }
            // Any method other than OPTIONS or POST, such as GET, gets 400 rather than 404.
            if (method != "POST" || contentLength !in 1..MAX_BODY_BYTES) {
                respond(s, 400, """{"ok":false,"error":"Invalid request"}""")
                return
            }

            val buf = ByteArray(contentLength)
            var read = 0
            // read may return fewer bytes than requested, so the loop repeats until the buffer is
            // full or the stream ends.
            while (read < contentLength) {
                val n = input.read(buf, read, contentLength - read)
                if (n < 0) break
                read += n
            }
            if (read != contentLength) {
                respond(s, 400, """{"ok":false,"error":"Incomplete body"}""")
                return
            }
            val body = String(buf, StandardCharsets.UTF_8)

            // The default-printer check runs after the body is read and before routing;
            // /print/ports is not checked because it goes to PortPrinterManager.
            if (path in listOf("/print/html", "/print/text", "/print/raw") && !printerManager.hasDefaultPrinter()) {
                respond(s, 409, """{"ok":false,"error":"No default printer selected"}""")
                return
            }

            when (path) {
                "/print/ports" -> {
                    // A result with ok=true maps to 200 and any other result to 207, with the
                    // result JSON as the body; an exception from printOrder becomes 422 carrying
                    // its message.
                    runCatching { portPrinterManager.printOrder(body) }.fold(
                        onSuccess = { r ->
                            respond(s, if (r.optBoolean("ok")) 200 else 207, r.toString())
                        },
                        onFailure = { e ->
                            respond(s, 422, JSONObject().put("ok", false).put("error", e.message ?: "Invalid order").toString())
                        }
                    )
                }
                "/print/html" -> { printerManager.printReceiptHtml(body); respond(s, 202, """{"ok":true,"status":"accepted"}""") }
                "/print/text" -> { printerManager.printReceiptText(body); respond(s, 202, """{"ok":true,"status":"accepted"}""") }
                "/print/raw" -> if (printerManager.printRawBase64(body)) {
                    // printRawBase64 returning false is reported to the client as invalid base64.
                    respond(s, 202, """{"ok":true,"status":"accepted"}""")
                } else {
                    respond(s, 400, """{"ok":false,"error":"Invalid base64"}""")
                }
                else -> respond(s, 404, """{"ok":false,"error":"Not found"}""")
            }
        }
    }

    /** The origin of the POS page in the kiosk, the one web origin allowed to print. */
    private fun posOrigin(): String = "https://${printerManager.configStore.current.host}"

    /** Reads one CRLF-terminated line, at most MAX_HEADER_LINE_BYTES bytes; null on EOF. */
    private fun readLine(input: BufferedInputStream): String? {
        // Bytes are collected one at a time and decoded as US-ASCII; CR bytes are skipped, so both
        // CRLF and a bare LF end a line.
        val sb = ArrayList<Byte>(128)
        // At the cap the loop stops and the partial line is returned; the bytes left on that line
        // are read as the next line.
        while (sb.size < MAX_HEADER_LINE_BYTES) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) break
            if (b != '\r'.code) sb.add(b.toByte())
        }
        return String(sb.toByteArray(), StandardCharsets.US_ASCII)
    }

    /**
     * Every response, 4xx included, names only posOrigin in Access-Control-Allow-Origin, so under
     * CORS a browser page on another origin cannot read it.
     */
    private fun respond(socket: Socket, status: Int, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val out = socket.getOutputStream()
        // Status codes not listed here, such as 200, get an empty reason phrase.
        val reason = when (status) {
            202 -> "Accepted"; 204 -> "No Content"; 207 -> "Multi-Status"
            400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"; 409 -> "Conflict"; 422 -> "Unprocessable Content"; else -> ""
        }
        val headers = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            append("Content-Type: application/json; charset=utf-8\r\n")
            append("Content-Length: ").append(bytes.size).append("\r\n")
            append("Access-Control-Allow-Origin: ").append(posOrigin()).append("\r\n")
            // Answers Private Network Access preflights, which browsers send when a page on a
            // public origin calls a loopback address.
            append("Access-Control-Allow-Private-Network: true\r\n")
            append("Access-Control-Allow-Methods: POST, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: Content-Type\r\n")
            append("Connection: close\r\n\r\n")
        }
        out.write(headers.toByteArray(StandardCharsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }
}
