/*
 * Runs a kitchen display gateway on the local network. A UDP responder answers discovery
 * broadcasts, and a hand-written WebSocket server lets displays authenticate with an activation
 * code, choose a port and receive that port's catalog and order snapshots. Orders enter through
 * publishOrder, where they are normalized, merged by serial, capped, persisted to a JSON file and
 * pushed to every authorized client with a port. Display actions update item timestamps, are
 * persisted and rebroadcast, and start or done changes are posted to the POS server. The catalog
 * is fetched on start and then every ten minutes while running, and is cached on disk. Socket
 * threads, coroutines and callers share catalog and orders under lock.
 */
package com.beltelix.pos.kds

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.beltelix.pos.core.config.ActivationCodec
import com.beltelix.pos.core.config.ConfigStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hilt scopes this as a singleton, so one instance binds the fixed ports and owns the cache files.
 */
@Singleton
class KdsLanGateway @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
    private val configStore: ConfigStore,
) {
    /**
     * A cached pool that runs the two listener loops plus one blocking thread per connected
     * display, so the thread count grows with the number of connections.
     */
    private val workers = Executors.newCachedThreadPool()
    /**
     * A client is added only after its handshake succeeds and is removed when its read loop ends.
     * Copy-on-write lets broadcasts iterate while connection threads add or remove.
     */
    private val clients = CopyOnWriteArraySet<KdsClient>()
    /**
     * Guards reads and replacement of catalog and orders, and the file writes done with them.
     */
    private val lock = Any()

    /**
     * These files are read back at construction, so a display that connects before the first
     * refresh still gets the last catalog and orders.
     */
    private val catalogFile = File(context.filesDir, "kds_catalog.json")
    private val ordersFile = File(context.filesDir, "kds_orders.json")

    /**
     * Volatile because worker threads poll it in their loops while start and stop change it from
     * the caller's thread.
     */
    @Volatile private var running = false
    private var scope: CoroutineScope? = null
    /**
     * Set by the worker thread once bound, so stop can close it and unblock accept.
     */
    private var serverSocket: ServerSocket? = null
    private var discoverySocket: DatagramSocket? = null
    private var refreshJob: Job? = null

    /**
     * readArray yields an empty array when the file is missing or does not parse.
     */
    private var catalog: JSONArray = readArray(catalogFile)
    private var orders: JSONArray = readArray(ordersFile)

    /**
     * Does nothing while already running. running is set before the loops are launched because
     * every loop checks it, and the listeners run on worker threads so this returns at once.
     */
    fun start() {
        if (running) return
        running = true
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        startDiscovery()
        startWebSocketServer()
        // Fetches the catalog immediately, then every CATALOG_REFRESH_MS (600,000 ms). Cancelling
        // the job ends the delay early.
        refreshJob = scope?.launch {
            while (running) {
                refreshCatalog()
                delay(CATALOG_REFRESH_MS)
            }
        }
    }

    /**
     * running is cleared first, so the failures caused by closing the sockets are not logged.
     * Closing each socket unblocks its receive or accept loop. Closing each client makes that
     * client's read throw, so its thread exits. Cancelling the scope also cancels any status sync
     * still running.
     */
    fun stop() {
        running = false
        runCatching { serverSocket?.close() }
        runCatching { discoverySocket?.close() }
        serverSocket = null
        discoverySocket = null
        clients.forEach { it.close() }
        clients.clear()
        refreshJob?.cancel()
        refreshJob = null
        scope?.cancel()
        scope = null
    }

    /**
     * A malformed rawJson makes the JSONObject constructor throw to the caller. An order that
     * normalizeOrder rejects is dropped silently.
     */
    fun publishOrder(rawJson: String) {
        val normalized = normalizeOrder(JSONObject(rawJson)) ?: return
        synchronized(lock) {
            val serial = normalized.optString("sn")
            // The list is rebuilt so that an order with the same serial is merged in place and a
            // new one is appended. Example: [A, B] plus B' gives [A, merge(B, B')], and then C
            // gives [A, merge(B, B'), C].
            val merged = JSONArray()
            var replaced = false
            for (i in 0 until orders.length()) {
                val old = orders.optJSONObject(i) ?: continue
                if (old.optString("sn") == serial) {
                    merged.put(mergeOrder(old, normalized))
                    replaced = true
                } else {
                    merged.put(old)
                }
            }
            if (!replaced) {
                merged.put(normalized)
            }
            // Trims the list to the newest MAX_STORED_ORDERS before persisting, so the file stays
            // bounded.
            orders = pruneOrders(merged)
            writeArray(ordersFile, orders)
        }
        // Called after the lock is released, so socket writes to displays do not hold it.
        broadcastSnapshots()
    }

    /**
     * Binds UDP on DISCOVERY_PORT with address reuse and broadcast enabled. Each datagram holding
     * the discovery type and a matching activation code gets a unicast reply to the sender's
     * address and port. The reply carries the WebSocket port, company, branch and port list. A
     * failure on one packet is logged and the loop goes on; a bind failure ends the worker.
     */
    private fun startDiscovery() {
        workers.execute {
            runCatching {
                val socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(DISCOVERY_PORT))
                    // Blocks with no timeout. stop() closes the socket, which makes receive throw
                    // and ends this loop, even when a new start() has set running again.
                    soTimeout = 0
                }
                discoverySocket = socket
                // Datagrams longer than 16 KiB are truncated by receive, and the cut-off JSON then
                // fails to parse and is skipped as a packet failure.
                val buffer = ByteArray(16 * 1024)
                while (running && !socket.isClosed) {
                    runCatching {
                        // A fresh packet each time resets its length to the full buffer; a reused
                        // packet would keep the shorter length of the last datagram.
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        val request = JSONObject(String(packet.data, packet.offset, packet.length, StandardCharsets.UTF_8))
                        // return@runCatching skips only this packet, not the loop.
                        if (request.optString("type") != DISCOVERY_REQUEST) return@runCatching
                        val code = request.optString("code")
                        if (!activationMatches(code)) return@runCatching
                        val config = configStore.current
                        val responseJson = JSONObject()
                            .put("type", DISCOVERY_RESPONSE)
                            .put("name", "Sample Kitchen Gateway - ${Build.MODEL}")
                            .put("port", WS_PORT)
                            .put("company", config.co)
                            .put("branch", config.branchId)
                            .put("ports", availablePorts())
                        val response = responseJson.toString().toByteArray(StandardCharsets.UTF_8)
                        socket.send(DatagramPacket(response, response.size, packet.address, packet.port))
                    }.onFailure {
                        if (running) Log.w(TAG, "Discovery packet failed", it)
                    }
                }
            }.onFailure {
                if (running) Log.e(TAG, "KDS discovery server failed", it)
            }
        }
    }

    /**
     * Binds TCP WS_PORT on all interfaces with a backlog of 24. Each accepted socket gets its own
     * worker, so a slow handshake or long read loop never blocks accept.
     */
    private fun startWebSocketServer() {
        workers.execute {
            runCatching {
                val socket = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(WS_PORT), 24)
                }
                serverSocket = socket
                Log.i(TAG, "KDS WebSocket listening on 0.0.0.0:$WS_PORT")
                while (running && !socket.isClosed) {
                    runCatching {
                        val accepted = socket.accept()
                        workers.execute { handleWebSocket(accepted) }
                    }.onFailure {
                        if (running) Log.w(TAG, "KDS accept failed", it)
                    }
                }
            }.onFailure {
                if (running) Log.e(TAG, "KDS WebSocket server failed", it)
            }
        }
    }

    /**
     * Handles one connection from start to end: handshake, registration, then reads until a close
     * frame, end of stream, error or stop. The finally block removes and closes the peer on every
     * path, including a failed handshake. Text that is not valid JSON throws a JSONException and
     * ends the connection.
     */
    private fun handleWebSocket(socket: Socket) {
        val peer = KdsClient(socket)
        try {
            if (!peer.handshake()) return
            // Registered before authorization, but broadcasts require authorized and a selected
            // port, so an unauthenticated peer only ever gets ping replies or errors.
            clients.add(peer)
            while (running && !socket.isClosed) {
                val text = peer.readText() ?: return
                handleMessage(peer, JSONObject(text))
            }
        } catch (error: Exception) {
            if (running) Log.d(TAG, "KDS client disconnected: ${error.message}")
        } finally {
            clients.remove(peer)
            peer.close()
        }
    }

    /**
     * Dispatches on type and ignores unknown types. select_port needs authorization, and action
     * also needs a selected port; actions touch only that port's items. ping is answered whether
     * or not the peer is authorized.
     */
    private fun handleMessage(peer: KdsClient, message: JSONObject) {
        when (message.optString("type")) {
            "hello" -> {
                if (!activationMatches(message.optString("code"))) {
                    peer.send(JSONObject().put("type", "error").put("message", "Activation code mismatch"))
                    // Closing the socket makes the next read throw, which ends this connection's
                    // loop in handleWebSocket.
                    peer.close()
                    return
                }
                peer.authorized = true
                peer.send(JSONObject()
                    .put("type", "ports")
                    .put("ports", availablePorts())
                    .put("branch", configStore.current.branchId)
                    .put("company", configStore.current.co))
                // A hello that already names a port selects it at once, saving the display a
                // separate select_port.
                message.optString("port").takeIf { it.isNotBlank() }?.let { selectPort(peer, it) }
            }
            "select_port" -> if (peer.authorized) selectPort(peer, message.optString("port"))
            "action" -> if (peer.authorized && peer.selectedPort.isNotBlank()) {
                applyAction(peer.selectedPort, message.optString("action"), message.optString("sn"), message.optString("item"))
            }
            "ping" -> peer.send(JSONObject().put("type", "pong").put("at", System.currentTimeMillis()))
        }
    }

    /**
     * Matching ignores case and surrounding spaces, and the stored value is the catalog's
     * spelling. Example: " grill " selects "Grill". On no match the previous selection is kept.
     * The confirmation, then the catalog, then the snapshot are sent in that order.
     */
    private fun selectPort(peer: KdsClient, requested: String) {
        val canonical = availablePortNames().firstOrNull { normalize(it) == normalize(requested) }
        if (canonical == null) {
            peer.send(JSONObject().put("type", "error").put("message", "Port is not available"))
            return
        }
        peer.selectedPort = canonical
        peer.send(JSONObject().put("type", "selected").put("port", canonical))
        sendCatalog(peer)
        sendSnapshot(peer)
    }

    /**
     * Filters under the lock and sends outside it, so a slow socket never holds the lock.
     */
    private fun sendCatalog(peer: KdsClient) {
        val items = JSONArray()
        synchronized(lock) {
            for (i in 0 until catalog.length()) {
                val item = catalog.optJSONObject(i) ?: continue
                if (matchesPort(item.optString("port"), peer.selectedPort)) items.put(item)
            }
        }
        peer.send(JSONObject().put("type", "catalog").put("items", items))
    }

    /**
     * Sends a per-port copy of every stored order that has at least one item for this port. Orders
     * with no such items are left out.
     */
    private fun sendSnapshot(peer: KdsClient) {
        val payload = JSONArray()
        synchronized(lock) {
            for (i in 0 until orders.length()) {
                val orderForPort = filterOrder(orders.optJSONObject(i) ?: continue, peer.selectedPort)
                if (orderForPort != null) payload.put(orderForPort)
            }
        }
        peer.send(JSONObject().put("type", "orders").put("orders", payload))
    }

    /**
     * Each peer gets its full filtered snapshot, not a delta.
     */
    private fun broadcastSnapshots() {
        clients.filter { it.authorized && it.selectedPort.isNotBlank() }.forEach { sendSnapshot(it) }
    }

    /**
     * Changes every item of the matching serial whose port matches. start stamps working, done
     * stamps done, and item_toggle flips itemDone for the named item, or for all port items when
     * the name is blank. Example: itemDone 0 becomes 1, 1 becomes 0, and any other value such as 2
     * becomes 1. An unknown action changes nothing but is still persisted and broadcast.
     */
    private fun applyAction(port: String, action: String, sn: String, itemName: String) {
        if (sn.isBlank()) return
        val now = timestamp()
        val syncRows = JSONArray()
        synchronized(lock) {
            for (i in 0 until orders.length()) {
                val order = orders.optJSONObject(i) ?: continue
                if (order.optString("sn") != sn) continue
                val items = order.optJSONArray("items") ?: continue
                for (j in 0 until items.length()) {
                    val item = items.optJSONObject(j) ?: continue
                    if (!matchesPort(item.optString("port"), port)) continue
                    when (action) {
                        "start" -> item.put("working", now)
                        "done" -> item.put("done", now)
                        "item_toggle" -> if (itemName.isBlank() || item.optString("item") == itemName) {
                            item.put("itemDone", if (item.optInt("itemDone") == 1) 0 else 1)
                        }
                    }
                    // Only start and done changes are collected for the server; toggles stay
                    // local.
                    if (action == "start" || action == "done") {
                        syncRows.put(JSONObject()
                            .put("id", item.optLong("id"))
                            .put("working", item.optString("working", ZERO_TIME))
                            .put("done", item.optString("done", ZERO_TIME)))
                    }
                }
            }
            writeArray(ordersFile, orders)
        }
        broadcastSnapshots()
        // After stop, scope is null, so no sync is launched.
        if (syncRows.length() > 0) scope?.launch { syncStatuses(port, syncRows) }
    }

    /**
     * Posts the changed rows as a JSON string with status "new" and the port. Nothing is sent
     * unless the config is activated. OkHttp returns HTTP error statuses as responses, so only I/O
     * failures reach onFailure, and none are retried.
     */
    private fun syncStatuses(port: String, rows: JSONArray) {
        val config = configStore.current
        if (!config.isActivated) return
        val body = FormBody.Builder()
            .add("DataSync", rows.toString())
            .add("status", "new")
            .add("port", port)
            .build()
        val request = Request.Builder().url("${config.posBaseUrl}/TABLE_PORT.php?CO=${config.co}").post(body).build()
        runCatching { client.newCall(request).execute().close() }
            .onFailure { Log.w(TAG, "Unable to sync KDS status", it) }
    }

    /**
     * Skipped unless the config is activated. A non-2xx status or a body that is not a JSON array,
     * including an empty one, fails the call and the cached catalog stays. On success, clients
     * with a port get the new catalog, but not a new port list or snapshot.
     */
    private fun refreshCatalog() {
        val config = configStore.current
        if (!config.isActivated) return
        val request = Request.Builder()
            .url("${config.posBaseUrl}/GetAllFood.php?CO=${config.co}")
            .post(FormBody.Builder().add("Groups", "1").build())
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Catalog returned ${response.code}")
                JSONArray(response.body?.string().orEmpty())
            }
        }.onSuccess { fresh ->
            synchronized(lock) {
                catalog = fresh
                writeArray(catalogFile, catalog)
            }
            clients.filter { it.authorized && it.selectedPort.isNotBlank() }.forEach(::sendCatalog)
        }.onFailure { Log.w(TAG, "Using cached KDS catalog: ${it.message}") }
    }

    /**
     * Accepts two shapes: the header in "order" or in the first element of "snData", and the items
     * in "items" or "Data". Returns null, so the publish is dropped, when there is no item array,
     * the array is empty, there is no serial, or no item has both a name and a port. Header fields
     * fall back to the first item, and time falls back to now.
     */
    private fun normalizeOrder(payload: JSONObject): JSONObject? {
        val order = payload.optJSONObject("order") ?: payload.optJSONArray("snData")?.optJSONObject(0) ?: JSONObject()
        val sourceItems = payload.optJSONArray("items") ?: payload.optJSONArray("Data") ?: return null
        if (sourceItems.length() == 0) return null
        val first = sourceItems.optJSONObject(0) ?: JSONObject()
        val serial = firstText(order, "number", "sn", "id", "order_no", "orderNumber").ifBlank { firstText(first, "sn", "order_no", "id") }
        if (serial.isBlank()) return null
        val items = JSONArray()
        for (i in 0 until sourceItems.length()) {
            val source = sourceItems.optJSONObject(i) ?: continue
            val name = firstText(source, "item", "name", "item_name", "title")
            val port = firstText(source, "port", "department", "printer")
            if (name.isBlank() || port.isBlank()) continue
            items.put(JSONObject()
                .put("id", source.optLong("id"))
                .put("itemID", source.optLong("itemID", source.optLong("temID")))
                .put("item", name)
                .put("qun", firstNumber(source, "qun", "qty", "quantity").takeIf { it > 0 } ?: 1.0)
                .put("note", firstText(source, "note", "notes", "comment"))
                .put("port", port)
                .put("img", firstText(source, "img", "img1", "image", "photo", "picture"))
                .put("working", source.optString("working", ZERO_TIME))
                .put("done", source.optString("done", ZERO_TIME))
                .put("itemDone", source.optInt("itemDone")))
        }
        if (items.length() == 0) return null
        return JSONObject()
            .put("sn", serial)
            .put("tables", firstText(order, "table", "tables", "table_name").ifBlank { firstText(first, "table", "tables") })
            .put("time", firstText(order, "time", "created_at").ifBlank { firstText(first, "time") }.ifBlank { timestamp() })
            .put("Type", firstText(order, "Type", "type").ifBlank { firstText(first, "Type", "type") })
            .put("name", firstText(order, "cashier", "user", "name"))
            .put("customerName", firstText(order, "customerName", "customer_name", "client", "customer"))
            .put("customerPhone", firstText(order, "customerPhone", "customer_phone", "phone", "mobile"))
            .put("customerAddress", firstText(order, "customerAddress", "customer_address", "address"))
            .put("customerNotes", firstText(order, "customerNotes", "customer_notes", "notes"))
            .put("items", items)
    }

    /**
     * Keeps the stored items array with its working and done state and appends the fresh items not
     * already present. That array goes into the fresh object, so header fields come from the new
     * publish. Both inputs are changed in place.
     */
    private fun mergeOrder(old: JSONObject, fresh: JSONObject): JSONObject {
        val items = old.optJSONArray("items") ?: JSONArray()
        val freshItems = fresh.optJSONArray("items") ?: JSONArray()
        for (i in 0 until freshItems.length()) {
            val item = freshItems.optJSONObject(i) ?: continue
            // An item is already present if it shares a non-zero id, or the same item, quantity and note.
            val duplicate = (0 until items.length()).any {
                val current = items.optJSONObject(it) ?: return@any false
                // && binds tighter than ||, so a match is either equal non-zero ids or equal
                // itemID, name, quantity and note together. An id-0 item whose quantity changed is
                // therefore added as a second line.
                current.optLong("id") != 0L && current.optLong("id") == item.optLong("id") ||
                    current.optLong("itemID") == item.optLong("itemID") &&
                    current.optString("item") == item.optString("item") &&
                    current.optDouble("qun") == item.optDouble("qun") &&
                    current.optString("note") == item.optString("note")
            }
            if (!duplicate) items.put(item)
        }
        return fresh.put("items", items)
    }

    /**
     * Returns null when no item matches the port, and sendSnapshot then leaves the order out.
     * Items are deep-copied through toString, so filling in an image never changes the stored
     * orders.
     */
    private fun filterOrder(order: JSONObject, port: String): JSONObject? {
        val source = order.optJSONArray("items") ?: return null
        val items = JSONArray()
        for (i in 0 until source.length()) {
            val item = source.optJSONObject(i) ?: continue
            if (!matchesPort(item.optString("port"), port)) continue
            val copied = JSONObject(item.toString())
            if (copied.optString("img").isBlank()) imageForItem(copied.optLong("itemID"), copied.optString("item"))?.let { copied.put("img", it) }
            items.put(copied)
        }
        if (items.length() == 0) return null
        return JSONObject(order.toString()).put("items", items)
    }

    /**
     * Takes the first catalog entry whose id equals a positive itemId, or whose name equals the
     * item name ignoring case. With itemId 0 only the name can match. Returns null if there is no
     * entry or it has no image field.
     */
    private fun imageForItem(itemId: Long, name: String): String? {
        val match = (0 until catalog.length()).mapNotNull { catalog.optJSONObject(it) }.firstOrNull {
            itemId > 0 && it.optLong("id") == itemId || name.equals(it.optString("name"), ignoreCase = true)
        } ?: return null
        return firstText(match, "img", "img1", "image", "photo", "picture").ifBlank { null }
    }

    private fun availablePorts(): JSONArray = JSONArray(availablePortNames())

    /**
     * Splits each catalog port field into names and drops blanks. Duplicates are removed only on
     * exact strings, and the list is sorted ignoring case. Example: "Grill, Bar" then "bar" gives
     * [Bar, bar, Grill], with Bar before bar because the sort keeps insertion order on ties.
     */
    private fun availablePortNames(): List<String> {
        val result = linkedSetOf<String>()
        synchronized(lock) {
            for (i in 0 until catalog.length()) {
                val port = catalog.optJSONObject(i)?.let { firstText(it, "port") }.orEmpty()
                splitPorts(port).filter(String::isNotBlank).forEach(result::add)
            }
        }
        return result.sortedBy { it.lowercase() }
    }

    /**
     * The code must decode to Ok. Company and host must then match ignoring case, and branchId
     * must match exactly. Any other decode result is rejected.
     */
    private fun activationMatches(code: String): Boolean {
        val config = configStore.current
        return when (val decoded = ActivationCodec.decode(code)) {
            is ActivationCodec.Result.Ok -> decoded.co.equals(config.co, true) &&
                decoded.host.equals(config.host, true) &&
                decoded.branchId == config.branchId
            else -> false
        }
    }

    /**
     * Selecting "pickup" in any case matches every item. Otherwise a value matches if any
     * separated name equals the selection or the whole value contains it. Example: "Grill/Bar"
     * matches "bar" by split, "Main Grill" matches "grill" by containment, and "Barbecue" also
     * matches "bar".
     */
    private fun matchesPort(value: String, selected: String): Boolean {
        if (normalize(selected) == "pickup") return true
        return splitPorts(value).any { normalize(it) == normalize(selected) } ||
            normalize(value).contains(normalize(selected))
    }

    /**
     * Runs of , ; | or / separate names, and each name is trimmed. An empty value yields one empty
     * string, which the callers filter out or never match.
     */
    private fun splitPorts(value: String): List<String> =
        value.split(Regex("[,;|/]+")).map(String::trim)

    /**
     * Keeps the last MAX_STORED_ORDERS entries in order. Example: 503 entries give first = 3,
     * which keeps indices 3 to 502. Because merges stay in place and new orders are appended, the
     * earliest-published orders are dropped.
     */
    private fun pruneOrders(source: JSONArray): JSONArray {
        val result = JSONArray()
        val first = (source.length() - MAX_STORED_ORDERS).coerceAtLeast(0)
        for (i in first until source.length()) result.put(source.optJSONObject(i))
        return result
    }

    /**
     * Absent keys and JSON null both count as blank. Non-string values go through optString, so
     * the number 12 yields "12". Returns "" when every key is blank.
     */
    private fun firstText(obj: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = if (obj.isNull(key)) "" else obj.optString(key).trim()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * optDouble returns NaN for values that are not numbers, and those are skipped. Example:
     * {"qun":"abc","qty":3} gives 3.0. Returns 0.0 when no key gives a number.
     */
    private fun firstNumber(obj: JSONObject, vararg keys: String): Double {
        for (key in keys) {
            if (obj.has(key)) {
                val value = obj.optDouble(key)
                if (!value.isNaN()) return value
            }
        }
        return 0.0
    }

    private fun normalize(value: String): String = value.trim().lowercase()

    /**
     * A new formatter on each call, because SimpleDateFormat cannot be shared across threads. It
     * uses the device time zone, and the output has the same shape as ZERO_TIME.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun readArray(file: File): JSONArray =
        runCatching { JSONArray(file.readText()) }.getOrDefault(JSONArray())

    /**
     * A failed write is only logged; the in-memory arrays keep the change.
     */
    private fun writeArray(file: File, value: JSONArray) {
        runCatching { file.writeText(value.toString()) }
            .onFailure { Log.w(TAG, "Unable to persist ${file.name}", it) }
    }

    /**
     * A minimal server-side WebSocket on a raw socket. output is synchronized because broadcasts
     * from other threads and this connection's own pong replies can write at the same time.
     * authorized and selectedPort are volatile because this connection's thread writes them and
     * broadcasting threads read them.
     */
    private class KdsClient(private val socket: Socket) {
        /**
         * Handshake lines and frames are read through this one buffered stream, so bytes that
         * arrive right after the headers are not lost.
         */
        private val input = socket.getInputStream().buffered()
        private val output = socket.getOutputStream().buffered()
        @Volatile var authorized = false
        @Volatile var selectedPort = ""

        /**
         * The 30-second read timeout limits how long a silent client can hold the thread during
         * the headers. The request must start with GET and carry a Sec-WebSocket-Key; other
         * headers are ignored. Returns false on any missing piece, and the caller closes the
         * socket.
         */
        fun handshake(): Boolean {
            socket.soTimeout = 30_000
            val requestLine = readHttpLine() ?: return false
            if (!requestLine.startsWith("GET ")) return false
            var key = ""
            while (true) {
                val line = readHttpLine() ?: return false
                if (line.isEmpty()) break
                if (line.startsWith("Sec-WebSocket-Key:", ignoreCase = true)) {
                    key = line.substringAfter(':').trim()
                }
            }
            if (key.isBlank()) return false
            // The accept value is the Base64 of the SHA-1 of the client key joined with WS_GUID,
            // as the WebSocket handshake requires.
            val accept = Base64.encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).toByteArray(StandardCharsets.US_ASCII)),
                Base64.NO_WRAP
            )
            synchronized(output) {
                output.write(
                    "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n"
                        .toByteArray(StandardCharsets.US_ASCII)
                )
                output.flush()
            }
            // The timeout is removed so that an idle but open display connection is not dropped.
            socket.soTimeout = 0
            return true
        }

        /**
         * Reads frames until a text frame, a close frame or end of stream. The 7-bit length means
         * itself below 126; 126 means a 16-bit length follows, and 127 means a 64-bit big-endian
         * length follows. Example: a second byte of 0xFE is masked with a length of 126, so two
         * length bytes are read.
         */
        fun readText(): String? {
            while (true) {
                val first = input.read()
                if (first < 0) return null
                val opcode = first and 0x0F
                val second = input.read()
                if (second < 0) return null
                val masked = second and 0x80 != 0
                var length = (second and 0x7F).toLong()
                if (length == 126L) {
                    // If the stream ends here, read returns -1 and the expression becomes
                    // negative. Example: (-1 shl 8) or -1 is -1, which the check below rejects.
                    length = ((input.read() shl 8) or input.read()).toLong()
                } else if (length == 127L) {
                    length = ByteBuffer.wrap(readExact(8) ?: return null).order(ByteOrder.BIG_ENDIAN).long
                }
                // Frames over 16 MiB, or with a 64-bit length that reads as negative, end the
                // connection.
                if (length < 0 || length > MAX_FRAME_BYTES) return null
                val mask = if (masked) readExact(4) ?: return null else null
                val payload = readExact(length.toInt()) ?: return null
                // Client payloads are unmasked by XOR with mask byte i % 4.
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                // Close ends the stream, ping is answered with pong, other non-text frames are skipped.
                when (opcode) {
                    8 -> return null
                    9 -> sendFrame(10, payload)
                    1 -> return String(payload, StandardCharsets.UTF_8)
                }
            }
        }

        fun send(json: JSONObject) = sendFrame(1, json.toString().toByteArray(StandardCharsets.UTF_8))

        /**
         * Writes one unfragmented frame with the FIN bit set (0x80) and no mask, using the same
         * length encoding as readText. Example: 300 bytes are written as 126, then 0x01, then
         * 0x2C. Write errors are ignored here, and the broken connection then shows up on the
         * reader's side.
         */
        private fun sendFrame(opcode: Int, payload: ByteArray) {
            if (socket.isClosed) return
            synchronized(output) {
                runCatching {
                    output.write(0x80 or opcode)
                    when {
                        payload.size < 126 -> output.write(payload.size)
                        payload.size <= 0xFFFF -> {
                            output.write(126)
                            output.write((payload.size ushr 8) and 0xFF)
                            output.write(payload.size and 0xFF)
                        }
                        else -> {
                            output.write(127)
                            output.write(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(payload.size.toLong()).array())
                        }
                    }
                    output.write(payload)
                    output.flush()
                }
            }
        }

        /**
         * Reads bytes up to LF and drops CR. A line longer than 8192 bytes is cut off and returned
         * as it is; end of stream gives null.
         */
        private fun readHttpLine(): String? {
            val buffer = ArrayList<Byte>(128)
            while (buffer.size < 8192) {
                val value = input.read()
                if (value < 0) return null
                if (value == '\n'.code) break
                if (value != '\r'.code) buffer.add(value.toByte())
            }
            return buffer.toByteArray().toString(StandardCharsets.US_ASCII)
        }

        /**
         * Loops because read may return fewer bytes than asked for. Returns null if the stream
         * ends first, and an empty array at once for size 0.
         */
        private fun readExact(size: Int): ByteArray? {
            val buffer = ByteArray(size)
            var read = 0
            while (read < size) {
                val count = input.read(buffer, read, size - read)
                if (count < 0) return null
                read += count
            }
            return buffer
        }

        /**
         * Closing the socket also makes a blocked read on this connection's thread throw.
         */
        fun close() {
            runCatching { socket.close() }
        }
    }

    private companion object {
        const val TAG = "KdsLanGateway"
        const val DISCOVERY_PORT = 9123
        const val WS_PORT = 9124
        const val DISCOVERY_REQUEST = "beltelix-kds-discover"
        const val DISCOVERY_RESPONSE = "beltelix-integration-center"
        /**
         * Stands for a working or done time that has not been set.
         */
        const val ZERO_TIME = "0000-00-00 00:00:00"
        const val MAX_STORED_ORDERS = 500
        /**
         * 16 MiB, that is 16,777,216 bytes.
         */
        const val MAX_FRAME_BYTES = 16L * 1024L * 1024L
        const val CATALOG_REFRESH_MS = 10 * 60 * 1000L
        /**
         * The fixed GUID that the WebSocket handshake joins to the client key before hashing.
         */
        const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}
