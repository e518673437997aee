/*
 * Runs the app's background services against local sockets and checks what they do from outside.
 * That covers the terminal service's print API on 9101, its kitchen gateway (UDP discovery on
 * 9123, WebSockets on 9124), order-poll notifications, the local Node bot on 3001, boot start,
 * self-update, and restart through WorkManager. Display plays a kitchen screen, speaking just
 * enough WebSocket to send masked text frames and read the gateway's unmasked ones. Each test
 * starts a service, waits with await until ports, files or notifications show the expected state,
 * then asserts. stop() shuts the services and Node down after every test so the fixed ports are
 * free for the next one.
 */
package com.beltelix.pos

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.beltelix.pos.core.RestartManager
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.node.NodeRuntimeService
import com.beltelix.pos.service.PosTerminalService
import com.beltelix.pos.update.UpdateInstallReceiver
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** A display of the kitchen: a WebSocket client of the gateway, frames masked as a browser's. */
class Display(port: Int = 9124) : AutoCloseable {
    /**
     * The 10-second read timeout makes a frame that never comes fail the test instead of blocking
     * it.
     */
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()

    init {
        // The upgrade request sends a fixed key, so the accept header the gateway must return is
        // fixed as well. The response head is read line by line up to the blank line that ends it.
        output.write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n".toByteArray())
        val head = generateSequence { line() }.takeWhile { it.isNotEmpty() }.toList()
        check(head.first().contains("101") && "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=" in head) { head.toString() }
    }

    /**
     * Reads one byte at a time up to LF or end of stream, so the header reader consumes no byte of
     * the first frame; the CR of each CRLF is dropped.
     */
    private fun line(): String = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
        .map { it.toChar() }.joinToString("").trimEnd('\r')

    fun send(message: JSONObject) {
        val payload = message.toString().toByteArray()
        val mask = byteArrayOf(1, 2, 3, 4)
        // 0x81 marks a final text frame. Client frames set the mask bit 0x80 on the length byte.
        // Lengths under 126 fit in that byte; longer ones write 126 and then a 16-bit big-endian
        // length, so a 200-byte payload gives 0xFE, 0x00, 0xC8.
        output.write(0x81)
        if (payload.size < 126) output.write(0x80 or payload.size)
        else { output.write(0x80 or 126); output.write(payload.size shr 8); output.write(payload.size and 0xFF) }
        output.write(mask)
        // Each payload byte is XORed with the mask byte at its index modulo 4, using the fixed
        // mask 1, 2, 3, 4 written just before.
        output.write(ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() })
        output.flush()
    }

    fun read(): JSONObject {
        // The first byte, holding FIN and opcode, is skipped. Server frames carry no mask, so only
        // the 7-bit length and its 16-bit extension are read.
        input.read()
        var length = input.read() and 0x7F
        if (length == 126) length = (input.read() shl 8) or input.read()
        val payload = ByteArray(length)
        var n = 0
        // read may return fewer bytes than asked, so it loops until the whole payload is in.
        while (n < length) n += input.read(payload, n, length - n)
        return JSONObject(String(payload))
    }

    /**
     * Frames of any other type are read and discarded until the wanted one arrives.
     */
    fun until(type: String): JSONObject = generateSequence { read() }.first { it.getString("type") == type }

    override fun close() = socket.close()
}

@RunWith(HostRunner::class)
class ServicesTest {
    /**
     * Services and Node hold fixed ports, so each test must end with them stopped.
     */
    @After fun stop() {
        Host.stopServices()
        Host.stopNode()
    }

    private fun startTerminal(): PosTerminalService {
        PosTerminalService.start(app)
        // The running instance is taken from the map deliverServices returns, keyed by class name.
        return Host.deliverServices(app).getValue(PosTerminalService::class.java.name) as PosTerminalService
    }

    /**
     * One order, K-1, with two items: Burger for the Kitchen port, and Cake, whose port field
     * lists Dessert and Bar. A Bar display therefore sees only Cake.
     */
    private val order = JSONObject().put("order", JSONObject().put("number", "K-1"))
        .put("items", JSONArray().put(JSONObject().put("id", 501).put("name", "Burger").put("port", "Kitchen"))
            .put(JSONObject().put("id", 502).put("name", "Cake").put("port", "Dessert, Bar")))

    @Test
    fun terminalServiceRunsInTheForegroundAndStopsItsParts() {
        activate()
        val service = startTerminal()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("POS terminal service is running", notification.extras.getString(Notification.EXTRA_TITLE))
        // The print API counts as up once OPTIONS answers 204, and the kitchen gateway once its
        // WebSocket port accepts a connection.
        await(what = "print API and KDS") { http("OPTIONS", "http://127.0.0.1:9101/x").first == 204 && runCatching { Socket("127.0.0.1", 9124).close() }.isSuccess }
        // As after stop() and a quick start(): the loops' sockets closed while the gateway runs. They end, not spin.
        listOf("serverSocket", "discoverySocket").forEach { ReflectionHelpers.getField<java.io.Closeable>(service.kdsLanGateway, it).close() }
        // The log count is sampled after 500 ms and again 300 ms later. Equal counts mean the
        // gateway's loops stopped logging instead of looping over the closed sockets.
        fun logged(afterMs: Long) = Thread.sleep(afterMs).let { ShadowLog.getLogsForTag("KdsLanGateway").size }
        assertEquals(logged(500), logged(300))
        service.onDestroy()
        // onDestroy must release both ports, so the wait ends when neither accepts a connection.
        await(what = "ports closed") { listOf(9101, 9124).all { runCatching { Socket("127.0.0.1", it).close() }.isFailure } }
    }

    @Test
    fun kitchenGatewayAnswersDiscoveryAndServesDisplays() {
        activate()
        val service = startTerminal()
        DatagramSocket().use { udp ->
            udp.soTimeout = 1500
            // Sends a discovery request with the given code and returns the JSON reply, or null
            // when none arrives within the 1.5-second timeout.
            fun ask(code: String): JSONObject? {
                val request = JSONObject().put("type", "beltelix-kds-discover").put("code", code).toString().toByteArray()
                udp.send(DatagramPacket(request, request.size, InetAddress.getByName("127.0.0.1"), 9123))
                val buffer = ByteArray(4096)
                return runCatching { DatagramPacket(buffer, buffer.size).also(udp::receive) }.getOrNull()
                    ?.let { JSONObject(String(it.data, 0, it.length)) }
            }
            // A code for another branch gets no answer at all.
            assertEquals(null, ask(Host.activationCode(branch = 8)))
            // The request is repeated until a reply lists three ports.
            val reply = await(what = "discovery with ports") { ask(Host.activationCode())?.takeIf { it.getJSONArray("ports").length() == 3 } }
            // The reply gives the WebSocket port, the company and the port names in sorted order.
            assertEquals(listOf(9124, "DEMO", """["Bar","Dessert","Kitchen"]"""),
                listOf(reply.getInt("port"), reply.getString("company"), reply.getJSONArray("ports").toString()))
        }
        Display().use { stranger ->
            stranger.send(JSONObject().put("type", "hello").put("code", "bad"))
            // A hello with a wrong code is answered with an error frame.
            assertEquals("Activation code mismatch", stranger.until("error").getString("message"))
        }
        Display().use { bar ->
            // A hello longer than 125 bytes takes the 16-bit length form.
            bar.send(JSONObject().put("type", "hello").put("code", Host.activationCode()).put("port", " BAR ").put("device", "x".repeat(120)))
            // The port in the hello is trimmed and matched regardless of case, so " BAR " selects
            // Bar.
            assertEquals("Bar", bar.until("selected").getString("port"))
            // The catalog frame lists only the items for Bar, in this order.
            assertEquals("""["Lemonade","Cake"]""", bar.until("catalog").getJSONArray("items").let { a -> JSONArray((0 until a.length()).map { a.getJSONObject(it).getString("name") }) }.toString())
            // The first orders frame is the snapshot from before the order. Printing pushes
            // another, which carries K-1 with Cake alone, since Burger belongs to the Kitchen
            // port.
            bar.until("orders")
            service.portPrinterManager.printOrder(order.toString())
            val shown = bar.until("orders").getJSONArray("orders").getJSONObject(0)
            assertEquals("K-1", shown.getString("sn"))
            assertEquals("Cake", shown.getJSONArray("items").getJSONObject(0).getString("item"))
            assertEquals(1, shown.getJSONArray("items").length())

            // Starting the order gives the item a real working timestamp in place of the zero one.
            bar.send(JSONObject().put("type", "action").put("action", "start").put("sn", "K-1"))
            val started = bar.until("orders").getJSONArray("orders").getJSONObject(0).getJSONArray("items").getJSONObject(0)
            assertTrue(started.getString("working") != "0000-00-00 00:00:00")
            // The status change is posted to the backend, where the file for port Bar must name
            // item 502, Cake.
            val posted = await(what = "status sync") { Host.posBackend.postedDir.listFiles()?.map { JSONObject(it.readText()) }?.firstOrNull { it.optString("port") == "Bar" } }
            assertEquals(502, posted.getJSONArray("DataSync").getJSONObject(0).getInt("id"))
            // A ping is answered with a pong frame.
            bar.send(JSONObject().put("type", "ping"))
            bar.until("pong")
        }
    }

    @Test
    fun kitchenOrdersMergeOnResendAndKeepTheNewest500() {
        activate()
        val gateway = startTerminal().kdsLanGateway
        // Publishing the same order number again merges the added Fries item into the stored
        // entry, leaving one order with 3 items.
        gateway.publishOrder(order.toString())
        val again = JSONObject(order.toString()).apply {
            getJSONArray("items").put(JSONObject().put("id", 503).put("name", "Fries").put("port", "Kitchen"))
        }
        gateway.publishOrder(again.toString())
        val stored = File(app.filesDir, "kds_orders.json")
        val merged = JSONArray(stored.readText())
        assertEquals(1, merged.length())
        assertEquals(3, merged.getJSONObject(0).getJSONArray("items").length())
        // K-1 plus N-0 to N-500 makes 502 orders. Keeping the newest 500 drops K-1 and N-0, so N-1
        // comes first.
        repeat(501) { gateway.publishOrder(JSONObject(order.toString()).apply { getJSONObject("order").put("number", "N-$it") }.toString()) }
        val kept = JSONArray(stored.readText())
        assertEquals(500, kept.length())
        assertEquals("N-1", kept.getJSONObject(0).getString("sn"))
    }

    @Test
    fun newOrdersAfterTheFirstPollAreNotified() {
        activate()
        // The fake bot starts with order 1, which the first poll takes as its baseline.
        Bot(JSONObject("""{"orders":[{"id":1,"source":"whatsapp","name":"Old","total":"1.00"}]}""")).use { bot ->
            startTerminal()
            // The first poll, right at the start, only takes the newest order as the baseline.
            Thread.sleep(5000)
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertTrue(nm.allNotifications.none { it.channelId == "new_orders" })
            // Adding order 2 must raise a notification on the new_orders channel within 30
            // seconds.
            bot.update { it.getJSONArray("orders").put(JSONObject("""{"id":2,"source":"whatsapp","name":"Ana","total":"12.50"}""")) }
            val posted = await(seconds = 30, what = "new order notification") { nm.allNotifications.firstOrNull { it.channelId == "new_orders" } }
            assertEquals("طلب جديد", posted.extras.getString(Notification.EXTRA_TITLE))
            // The text joins source, name and total with middle dots.
            assertEquals("whatsapp · Ana · 12.50", posted.extras.getString(Notification.EXTRA_TEXT))
        }
    }

    @Test
    fun nodeRuntimeCopiesTheBotAndRunsItOnNode() {
        activate()
        // The status endpoint on 3001 answering 200 shows the bot is running. The files checked
        // below show that bot-config.json was written and server.js copied into
        // filesDir/nodejs-project.
        NodeRuntimeService.start(app)
        val service = Host.deliverServices(app).getValue(NodeRuntimeService::class.java.name)
        val status = await(what = "bot on node") { http("GET", "http://127.0.0.1:3001/api/status").takeIf { it.first == 200 }?.second }
        assertEquals("DEMO", JSONObject(status).getString("co"))
        val config = JSONObject(File(app.filesDir, "nodejs-project/bot-config.json").readText())
        // The bot is pointed at the backend's HTTPS port with the /Dev path.
        assertEquals("https://127.0.0.1:${Host.posBackend.port}/Dev", config.getString("POS_BASE_URL"))
        assertTrue(File(app.filesDir, "nodejs-project/server.js").exists())
        assertEquals("Local bot is running", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun bootStartsTheServicesOfAnActivatedTerminal() {
        activate()
        // On boot, an activated terminal starts PosTerminalService and then NodeRuntimeService.
        // After clearActivation, the same broadcast starts nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(0)
        assertEquals(listOf("PosTerminalService", "NodeRuntimeService"), generateSequence { shadowOf(app).nextStartedService }.map { pending(it) }.toList())
        singletonConfig().clearActivation()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(0)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun selfUpdateDownloadsInstallsAndRelaunches() {
        activate()
        val service = startTerminal()
        val installer = app.packageManager.packageInstaller
        // The service checks for an update as it starts.
        val session = await(what = "install session") { installer.allSessions.firstOrNull() }
        // Activities and services started so far are drained, so the asserts below see only those
        // caused by the status broadcasts.
        shadowOf(app).clearNextStartedActivities()
        generateSequence { shadowOf(app).nextStartedService }.toList()
        // Committed from the update thread: Robolectric's installer answers once the commit has
        // landed, but with no status, so the host sends the status Android would.
        await(what = "committed session") { runCatching { shadowOf(installer).setSessionSucceeds(session.sessionId) }.isSuccess }
        idle(0)
        fun status(code: Int) = Intent(app, UpdateInstallReceiver::class.java).setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, code)
        // STATUS_SUCCESS relaunches LauncherActivity and the terminal service.
        app.sendBroadcast(status(PackageInstaller.STATUS_SUCCESS))
        idle(0)
        assertEquals("LauncherActivity", pending(shadowOf(app).nextStartedActivity))
        assertEquals("PosTerminalService", pending(shadowOf(app).nextStartedService))

        // STATUS_PENDING_USER_ACTION starts the confirmation intent carried in EXTRA_INTENT.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        app.sendBroadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        idle(0)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun restartStopsTheServicesAndStartsThemAgainThroughWorkManager() {
        // activate returns the store; local mode puts the Node service among the services that are
        // restarted.
        activate().saveWhatsappMode(WhatsappMode.LOCAL, null)
        // SynchronousExecutor runs the work on the calling thread once the test driver releases
        // it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // restartApp stops both services right away and enqueues the unique restart work. That
        // work stays ENQUEUED, with nothing started, until its initial delay is marked met.
        RestartManager.restartApp(app)
        assertEquals(setOf("NodeRuntimeService", "PosTerminalService"), setOf(pending(shadowOf(app).nextStoppedService), pending(shadowOf(app).nextStoppedService)))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("beltelix_restart_services").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(null, shadowOf(app).nextStartedService)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        await(what = "restarted services") { shadowOf(app).peekNextStartedService() }
        // The work starts PosTerminalService first, then NodeRuntimeService.
        assertEquals(listOf("PosTerminalService", "NodeRuntimeService"), generateSequence { shadowOf(app).nextStartedService }.map { pending(it) }.toList())
        // Without an activation, the work still runs to completion but starts no service.
        ConfigStore(app).clearActivation()
        RestartManager.restartApp(app)
        val again = WorkManager.getInstance(app).getWorkInfosForUniqueWork("beltelix_restart_services").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(again.id)
        await(what = "restart work done") { WorkManager.getInstance(app).getWorkInfoById(again.id).get()!!.state.isFinished }
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
