// Stand-in for the Google Drive REST API (Google's server is not reachable from this host): the
// calls DriveUploader makes (find or create a folder, multipart upload, share) over HTTP on
// 127.0.0.1, files kept under a folder, every call without a bearer token for the drive.file
// scope refused. The app reaches it through the beltelix.drive.url setting.
package com.beltelix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DriveStub(val dir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 8)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    private val index = File(dir, "files.json")

    init {
        dir.mkdirs()
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { respond(ex, 500, JSONObject().put("error", it.message)) } }
    }

    fun start(): DriveStub = apply { server.start() }

    /** Every file and folder, with its metadata ("owner", "name", "parents", "permissions"). */
    @Synchronized
    fun files(): JSONArray = runCatching { JSONArray(index.readText()) }.getOrDefault(JSONArray())

    fun content(id: String): ByteArray = File(dir, "content/$id").readBytes()

    private fun handle(ex: HttpExchange) {
        val owner = owner(ex.requestHeaders.getFirst("Authorization"))
            ?: return respond(ex, 401, JSONObject().put("error", "Missing or invalid bearer token"))
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes()
        when {
            ex.requestMethod == "GET" && path == "/drive/v3/files" -> {
                // Only the name='…' and mimeType='…' clauses of q are used, and any other clause
                // is ignored. Drive applies the whole query.
                val name = Regex("name='([^']*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val mime = Regex("mimeType='([^']*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val found = JSONArray()
                mine(owner).filter { (name == null || it.optString("name") == name) && (mime == null || it.optString("mimeType") == mime) }
                    .forEach { found.put(JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))) }
                respond(ex, 200, JSONObject().put("files", found))
            }
            ex.requestMethod == "POST" && path == "/drive/v3/files" ->
                respond(ex, 200, add(owner, JSONObject(String(body)), null))
            ex.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "multipart" -> {
                val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
                if (boundary.isEmpty()) return respond(ex, 400, JSONObject().put("error", "multipart boundary missing"))
                val parts = multipart(body, boundary)
                if (parts.size != 2) return respond(ex, 400, JSONObject().put("error", "expected metadata and media"))
                respond(ex, 200, add(owner, JSONObject(String(parts[0])), parts[1]))
            }
            ex.requestMethod == "POST" && path.matches(Regex("/drive/v3/files/[^/]+/permissions")) -> {
                val id = path.split('/')[4]
                val permission = JSONObject(String(body))
                if (!update(owner, id) { it.put("permissions", (it.optJSONArray("permissions") ?: JSONArray()).put(permission)) }) {
                    return respond(ex, 404, JSONObject().put("error", "File not found"))
                }
                respond(ex, 200, permission.put("id", UUID.randomUUID().toString()))
            }
            else -> respond(ex, 404, JSONObject().put("error", "Not found"))
        }
    }

    /** The account of a token made by the sign-in stand-in, when it holds the drive.file scope. */
    private fun owner(header: String?): String? {
        val token = header?.removePrefix("Bearer ")?.takeIf { it != header && it.startsWith("stub.") } ?: return null
        val decoded = runCatching { String(Base64.getUrlDecoder().decode(token.removePrefix("stub."))) }.getOrNull() ?: return null
        return decoded.substringBefore(' ').takeIf { decoded.endsWith("https://www.googleapis.com/auth/drive.file") }
    }

    private fun mine(owner: String) = files().let { all -> (0 until all.length()).map(all::getJSONObject) }.filter { it.optString("owner") == owner }

    @Synchronized
    private fun add(owner: String, metadata: JSONObject, content: ByteArray?): JSONObject {
        val id = UUID.randomUUID().toString()
        val parents = metadata.optJSONArray("parents") ?: JSONArray()
        // A parent the owner lacks throws here and ends as a 500 from the handler's catch, where
        // Drive answers 404.
        for (i in 0 until parents.length()) require(mine(owner).any { it.getString("id") == parents.getString(i) }) { "Parent not found" }
        content?.let { File(dir, "content").mkdirs(); File(dir, "content/$id").writeBytes(it) }
        val file = JSONObject(metadata.toString()).put("id", id).put("owner", owner).put("size", content?.size ?: 0)
        index.writeText(files().put(file).toString())
        // Answers with id and name only. Drive's default file resource also carries kind and
        // mimeType.
        return JSONObject().put("id", id).put("name", metadata.optString("name"))
    }

    @Synchronized
    private fun update(owner: String, id: String, change: (JSONObject) -> Unit): Boolean {
        val all = files()
        val file = (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getString("id") == id && it.optString("owner") == owner } ?: return false
        change(file)
        index.writeText(all.toString())
        return true
    }

    private fun multipart(body: ByteArray, boundary: String): List<ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { part ->
            part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun respond(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
