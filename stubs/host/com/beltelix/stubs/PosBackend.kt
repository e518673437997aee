// Stand-in for the POS backend (the Cloud POS server is not reachable from this host): HTTPS on
// 127.0.0.1 with a self-signed certificate (target/stubs/pos.jks, made by the build), answering
// the /Dev/ endpoints the app calls from the data files of a folder (stubs/pos-backend). "{base}"
// in a data file becomes this server's own https://127.0.0.1:<port>/Dev. What TABLE_PORT.php is
// sent is recorded in <data>/posted/. A list asked for with branch= holds that branch's rows.
// Start: PosBackend.main(port, dataDir).
package com.beltelix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PosBackend(val dataDir: File, port: Int = 0) {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16)
    val port: Int get() = server.address.port
    val base: String get() = "https://127.0.0.1:$port/Dev"
    val postedDir: File get() = File(dataDir, "posted")

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/Dev/") { ex -> runCatching { handle(ex) }.onFailure { respond(ex, 500, """{"ok":false,"error":"${it.message}"}""") } }
    }

    fun start(): PosBackend = apply { server.start() }

    private fun handle(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/Dev/")
        val query = params(ex.requestURI.rawQuery)
        val form = if (ex.requestMethod == "POST") params(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        if (name != "app.apk" && query["CO"].isNullOrBlank()) return respond(ex, 400, """{"ok":false,"error":"CO is required"}""")
        when (name) {
            "", "index.php" -> page(ex, "index.html")
            "Cashier.php" -> page(ex, "cashier.html")
            "logout.php" -> page(ex, "logout.html")
            "connection.php" -> respond(ex, 200, """{"ok":true,"co":"${query["CO"]}"}""")
            "scales.php" -> respond(ex, 200, File(dataDir, "scales.tms").readBytes(), "application/octet-stream")
            "app.apk" -> respond(ex, 200, File(dataDir, "app.apk").takeIf { it.exists() }?.readBytes()
                ?: File(System.getProperty("beltelix.update.apk", "target/stubs/update.apk")).readBytes(), "application/vnd.android.package-archive")
            "TABLE_PORT.php" -> {
                postedDir.mkdirs()
                File(postedDir, "TABLE_PORT-${System.nanoTime()}.json").writeText(
                    """{"port":${quote(form["port"])},"status":${quote(form["status"])},"DataSync":${form["DataSync"] ?: "null"}}""",
                )
                respond(ex, 200, """{"ok":true}""")
            }
            "VerifyExitPassword.php" -> {
                val expected = File(dataDir, "exit-password.txt").readText().trim()
                if (form["password"] == expected) respond(ex, 200, """{"ok":true}""")
                else respond(ex, 200, """{"ok":false,"error":"Wrong password"}""")
            }
            else -> {
                val data = File(dataDir, name.removeSuffix(".php") + ".json")
                if (!name.endsWith(".php") || !data.exists()) return respond(ex, 404, """{"ok":false,"error":"Not found"}""")
                val body = data.readText().replace("{base}", base)
                val branch = query["branch"] ?: return respond(ex, 200, body)
                val rows = JSONArray(body)
                respond(ex, 200, JSONArray((0 until rows.length()).map(rows::getJSONObject).filter { it.optString("branch") == branch }).toString())
            }
        }
    }

    private fun page(ex: HttpExchange, file: String) =
        respond(ex, 200, File(dataDir, file).readText().replace("{base}", base).toByteArray(), "text/html; charset=utf-8")

    private fun respond(ex: HttpExchange, status: Int, body: String) =
        respond(ex, status, body.toByteArray(), "application/json; charset=utf-8")

    private fun respond(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun quote(value: String?) = if (value == null) "null" else "\"" + value.replace("\"", "\\\"") + "\""

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    companion object {
        fun sslContext(): SSLContext {
            val keyStore = KeyStore.getInstance("PKCS12")
            File(System.getProperty("beltelix.pos.keystore", "target/stubs/pos.jks")).inputStream().use { keyStore.load(it, "changeit".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = PosBackend(File(args.getOrElse(1) { "stubs/pos-backend" }), args.getOrElse(0) { "8443" }.toInt()).start()
            println("POS backend stand-in on ${backend.base}")
        }
    }
}
