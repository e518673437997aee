/*
 * Robolectric tests of printing. They cover the JavaScript bridge in the kiosk WebView, HTML
 * rendered to an ESC/POS raster, the receipt printer over network, USB and Bluetooth, per-port
 * order printing, and the loopback HTTP print API run by PosTerminalService. Printed jobs are read
 * from Host.devices.received(port): job polls until the requested count has arrived, and has scans
 * a job for a byte sequence. USB and Bluetooth devices are assembled from Robolectric shadows and
 * reflection. Host.stopServices runs after every test.
 */
package com.beltelix.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Parcelable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.PrinterRef
import com.beltelix.pos.core.config.PrinterTransport
import com.beltelix.pos.service.PosTerminalService
import com.beltelix.pos.ui.kiosk.KioskActivity
import com.beltelix.pos.ui.kiosk.PosJsBridge
import com.beltelix.stubs.Host
import com.beltelix.stubs.HostRunner
import com.beltelix.stubs.HostUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.Socket
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(HostRunner::class)
class PrintingTest {
    @org.junit.After fun stopServices() = Host.stopServices()

    /**
     * The kiosk's WebView is the first child of the content container; other tests rely on the
     * same layout.
     */
    private fun kiosk(): Pair<KioskActivity, WebView> {
        val activity = Robolectric.buildActivity(KioskActivity::class.java).setup().get()
        val web = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        return activity to web
    }

    /**
     * count is 1-based. For example, job(count = 2) waits until at least two jobs reached the port
     * and returns the second, index 1.
     */
    private fun job(port: Int = Host.RECEIPT_PRINTER, count: Int = 1): ByteArray =
        await(what = "a job on $port") { Host.devices.received(port).takeIf { it.size >= count }?.get(count - 1) }

    /**
     * Tries every start offset from 0 to size minus pattern length. A pattern longer than the
     * array gives an empty range and so false. Values are passed as Int so that bytes such as 0x1B
     * need no casts.
     */
    private fun ByteArray.has(vararg part: Int): Boolean {
        val p = ByteArray(part.size) { part[it].toByte() }
        return (0..size - p.size).any { i -> p.indices.all { this[i + it] == p[it] } }
    }

    private fun pngDataUrl(): String {
        // A 40 by 30 black image; its width of 40 shows up as nL 40, nH 0 after ESC * 33 in the
        // raster check below.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val out = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** A printer-class USB device: one interface with a bulk OUT endpoint. */
    private fun usbConfiguration(): UsbConfiguration {
        // Wraps a primitive int so reflective constructor calls match the int parameters.
        fun int(v: Int) = ClassParameter.from(Int::class.javaPrimitiveType, v)
        // Address 0x02 has the direction bit clear, so the endpoint is OUT. It is a bulk endpoint
        // with a 64-byte max packet size.
        val out = ReflectionHelpers.callConstructor(UsbEndpoint::class.java, int(0x02), int(UsbConstants.USB_ENDPOINT_XFER_BULK), int(64), int(0))
        // Interface class 7 is the USB printer class, with subclass 1 and protocol 2.
        val printer = ReflectionHelpers.callConstructor(UsbInterface::class.java, int(0), int(0), ClassParameter.from(String::class.java, null), int(7), int(1), int(2))
        ReflectionHelpers.callInstanceMethod<Unit>(printer, "setEndpoints", ClassParameter.from(Array<Parcelable>::class.java, arrayOf<Parcelable>(out)))
        // Configuration id 1, no name, no attributes, max power 50.
        val config = ReflectionHelpers.callConstructor(UsbConfiguration::class.java, int(1), ClassParameter.from(String::class.java, null), int(0), int(50))
        ReflectionHelpers.callInstanceMethod<Unit>(config, "setInterfaces", ClassParameter.from(Array<Parcelable>::class.java, arrayOf<Parcelable>(printer)))
        return config
    }

    /**
     * Port names differ in case and padding ("Kitchen", " kitchen "). One item has an empty port,
     * and Dessert and Grill are ports the printing test expects to fail. This exercises grouping,
     * the pickup copy and failure reporting.
     */
    private val order = JSONObject().put("order", JSONObject().put("number", "A-17").put("table", "4").put("cashier", "Mia"))
        .put("items", JSONArray()
            .put(JSONObject().put("name", "Burger").put("qty", 2).put("port", "Kitchen"))
            .put(JSONObject().put("name", "Burger").put("qty", 1).put("port", " kitchen "))
            .put(JSONObject().put("name", "Lemonade").put("qty", 1).put("port", "Bar"))
            .put(JSONObject().put("name", "Cake").put("qty", 1).put("port", "Dessert"))
            .put(JSONObject().put("name", "Soup").put("qty", 1).put("port", ""))
            .put(JSONObject().put("name", "Pizza").put("qty", 1).put("port", "Grill")))

    @Test
    fun pageBridgePrintsAndKeepsLoginsForThePosHostUntilReset() {
        activate()
        val (activity, web) = kiosk()
        val bridge = shadowOf(web).getJavascriptInterface("BelteLixNative") as PosJsBridge
        bridge.printText("Table 4\nTotal 9.50")
        assertTrue(String(job(), Charsets.ISO_8859_1).contains("Table 4\nTotal 9.50"))
        // Raw jobs are the decoded base64 bytes exactly: ESC @, 'A', line feed.
        bridge.printRaw(Base64.encodeToString(byteArrayOf(0x1B, 0x40, 0x41, 0x0A), Base64.NO_WRAP))
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x41, 0x0A), job(count = 2))
        bridge.printRaster(pngDataUrl())
        // ESC * 33 with width 40, 0 is the 24-dot double-density bit-image header for the
        // 40-pixel-wide image.
        assertTrue(job(count = 3).has(0x1B, 0x2A, 33, 40, 0))
        // printPorts answers at once that the order is queued; the kitchen job is then awaited
        // separately.
        assertEquals("""{"ok":true,"queued":true}""", bridge.printPorts(order.toString()))
        job(Host.KITCHEN)

        val pos = ConfigStore(app).current.posUrl
        val origin = "https://127.0.0.1:${Host.posBackend.port}"
        // Finishing the POS page is what issues the login token read next.
        shadowOf(web).webViewClient.onPageFinished(web, pos)
        // The token the main frame's login shim is given; another frame can only guess one.
        val token = ReflectionHelpers.getField<String>(activity, "loginToken")
        bridge.saveLoginCredentials(origin, "cashier", "s3cret", token)
        assertEquals("""{"username":"cashier","password":"s3cret"}""", bridge.loadLoginCredentials(origin, token))
        // A wrong token or a different origin gets empty credentials. Saving under a foreign
        // origin stores nothing.
        assertEquals("""{"username":"","password":""}""", bridge.loadLoginCredentials(origin, "iframe"))
        assertEquals("""{"username":"","password":""}""", bridge.loadLoginCredentials("https://evil.example", token))
        bridge.saveLoginCredentials("https://evil.example", "x", "y", token)
        assertEquals(null, ConfigStore(app).loadLoginCredentials("evil.example"))
        // Clearing and saving the activation again must wipe stored logins, even for the same
        // origin and token.
        activity.configStore.clearActivation()
        activity.configStore.saveActivation("DEMO", "127.0.0.1:${Host.posBackend.port}", 7)
        assertEquals("""{"username":"","password":""}""", bridge.loadLoginCredentials(origin, token))
    }

    @Test
    fun escPosHtmlIsRenderedAtThePagesScaleAndPrinted() {
        activate()
        val (activity, web) = kiosk()
        val bridge = shadowOf(web).getJavascriptInterface("BelteLixNative") as PosJsBridge
        // Scale 50 on the html element means the rendered height is halved.
        bridge.printEscPosHtml("""<html data-beltelix-print-scale="50"><head></head><body>Total 9.50</body></html>""")
        idle(0)
        // After the looper runs, the render WebView sits at index 0 of the kiosk WebView's parent.
        val renderer = (web.parent as ViewGroup).getChildAt(0) as WebView
        // The renderer's part: the page loaded, then the script reports the page height.
        shadowOf(renderer).webViewClient.onPageFinished(renderer, null)
        idle(1)
        // evaluateJavascript hands back a JSON string, hence the quoted "400".
        shadowOf(renderer).lastEvaluatedJavascriptCallback.onReceiveValue("\"400\"")
        job()
        val png = BitmapFactory.decodeFile(File(activity.filesDir, "escpos-render.png").path)
        // The raster is 576 dots wide. Its height is 400 × density × 0.5; at density 1.0 that is
        // 200.
        assertEquals(576, png.width)
        assertEquals((400 * activity.resources.displayMetrics.density * 0.5f).toInt(), png.height)
    }

    @Test
    fun receiptPrinterGetsEscPosOverNetworkAndUsb() {
        val config = activate()
        // Print scale 200 is what the header below expresses as GS ! 0x11, double width and
        // height.
        config.savePrintScale(200)
        val (activity, _) = kiosk()
        val printer = activity.printerManager
        printer.printReceiptHtml("<p>Total <b>9.50</b></p>")
        val bytes = job()
        // Header: ESC @ initialise, ESC M 0 font A, GS ! 0x11, ESC a 0 left alignment.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x4D, 0x00, 0x1D, 0x21, 0x11, 0x1B, 0x61, 0x00), bytes.copyOf(11))
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("Total 9.50"))
        // The job ends with four line feeds and GS V 0, a full cut.
        assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x00), bytes.copyOfRange(bytes.size - 7, bytes.size))
        printer.printReceiptBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) })
        // Bitmaps set ESC 3 24 line spacing before each ESC * 33 stripe; width 8 comes from the
        // 8-pixel image.
        assertTrue(job(count = 2).has(0x1B, 0x33, 24, 0x1B, 0x2A, 33, 8, 0))

        // The device is created without a constructor, and its fields are set by reflection. The
        // saved printer address "1208:514" is vendor and product id in decimal.
        val usb = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/004")
        ReflectionHelpers.setField(usb, "mVendorId", 1208)
        ReflectionHelpers.setField(usb, "mProductId", 514)
        ReflectionHelpers.setField(usb, "mConfigurations", arrayOf(usbConfiguration()))
        // The true argument gives the app permission for the device, so no permission prompt is
        // needed.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, true)
        activity.configStore.saveDefaultPrinter(PrinterRef(PrinterTransport.USB, "USB printer", "1208:514"))
        printer.printRawBase64(Base64.encodeToString("USB OK\n".toByteArray(), Base64.NO_WRAP))
        await(what = "USB bytes") { String(HostUsbDeviceConnection.sent()).endsWith("USB OK\n") }

        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val paired = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        // The device's RFCOMM socket (Robolectric hands every caller the same one) writes into this pipe.
        val sink = PipedInputStream(1 shl 16)
        shadowOf(paired.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(PipedOutputStream(sink))
        activity.configStore.saveDefaultPrinter(PrinterRef(PrinterTransport.BLUETOOTH, "BT printer", "00:11:22:33:44:55"))
        printer.printRawBase64(Base64.encodeToString("BT OK\n".toByteArray(), Base64.NO_WRAP))
        // Waits for all six bytes of "BT OK\n" before reading them.
        await(what = "Bluetooth bytes") { sink.available() >= 6 }
        assertEquals("BT OK\n", String(ByteArray(6).also { sink.read(it) }))

        // Without a default printer, a text receipt only produces a toast.
        activity.configStore.saveDefaultPrinter(null)
        printer.printReceiptText("nothing")
        await(what = "toast") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "No default printer selected" }
    }

    @Test
    fun portPrinterGroupsByPortAddsPickupCopyAndReportsUnconfiguredPorts() {
        activate()
        val (activity, _) = kiosk()
        val ports = activity.portPrinterManager
        // A JSON null port is no port: the item goes on the pickup copy alone.
        val withNullPort = JSONObject(order.toString()).apply { getJSONArray("items").put(JSONObject().put("name", "Tea").put("port", JSONObject.NULL)) }
        val result = ports.printOrder(withNullPort.toString())
        assertFalse(result.getBoolean("ok"))
        val printed = result.getJSONArray("printed").let { a -> (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getString("port") to o.getInt("items") } } }
        // Kitchen gets 2 lines because "Kitchen" and " kitchen " merge. The pickup copy lists all
        // seven items, including the empty and null ports.
        assertEquals(listOf("Kitchen" to 2, "Bar" to 1, "pickup" to 7), printed)
        val failed = result.getJSONArray("failed").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("port") } }
        // Failed ports are reported trimmed and lowercased, in order of appearance.
        assertEquals(listOf("dessert", "grill"), failed)
        for (port in listOf(Host.KITCHEN, Host.BAR, Host.PICKUP)) assertTrue(job(port).has(0x1B, 0x2A, 33))
        // The order is also kept in kds_orders.json in the app's files directory.
        assertTrue(File(activity.filesDir, "kds_orders.json").readText().contains("A-17"))

        // An order with no items is rejected by throwing, not by an ok:false result.
        val thrown = runCatching { ports.enqueueOrder("""{"order":{}}""") }.exceptionOrNull()
        assertEquals("items is required", thrown?.message)
        val snapshot = kotlinx.coroutines.runBlocking { ports.refresh() }
        // The refresh snapshot holds four printer devices, and the last one is expected not to
        // answer.
        assertEquals(listOf(true, true, true, false), snapshot.devices.map { it.ok })
    }

    @Test
    fun printApiAnswersOnLoopbackWhileTheTerminalServiceRuns() {
        activate()
        PosTerminalService.start(app)
        Host.deliverServices(app)
        val api = "http://127.0.0.1:9101"
        // A 204 on the preflight shows that the server is accepting connections.
        await(what = "print API") { http("OPTIONS", "$api/print/html").first == 204 }
        // 202 means queued; an unknown path gives 404 and a GET gives 400.
        assertEquals(202, http("POST", "$api/print/text", "Hello from the API").first)
        assertTrue(String(job(), Charsets.ISO_8859_1).contains("Hello from the API"))
        assertEquals(202, http("POST", "$api/print/raw", Base64.encodeToString(byteArrayOf(0x1B, 0x40), Base64.NO_WRAP)).first)
        assertArrayEquals(byteArrayOf(0x1B, 0x40), job(count = 2))
        assertEquals(202, http("POST", "$api/print/html", "<p>Hi</p>").first)
        assertEquals(404, http("POST", "$api/print/nothing", "x").first)
        assertEquals(400, http("GET", "$api/print/text").first)
        val kitchenOnly = JSONObject().put("items", JSONArray().put(JSONObject().put("name", "Tea").put("port", "Bar")))
        // 200 when every port printed; the full order, with its failing ports, gives 207; a body
        // that is not JSON gives 422.
        assertEquals(200, http("POST", "$api/print/ports", kitchenOnly.toString()).first)
        assertEquals(207, http("POST", "$api/print/ports", order.toString()).first)
        assertEquals(422, http("POST", "$api/print/ports", "not json").first)
        // Sends a hand-written request over a plain socket and returns only the status line.
        fun raw(request: String) = Socket("127.0.0.1", 9101).use { it.getOutputStream().write(request.toByteArray()); it.getInputStream().bufferedReader().readLine() }
        // A foreign Origin is refused with 403, while a preflight from the POS origin gets 204.
        assertEquals("HTTP/1.1 403 Forbidden", raw("POST /print/text HTTP/1.1\r\nOrigin: https://evil.example\r\nContent-Length: 1\r\n\r\nx"))
        assertEquals("HTTP/1.1 204 No Content", raw("OPTIONS /print/text HTTP/1.1\r\nOrigin: https://127.0.0.1:${Host.posBackend.port}\r\n\r\n"))
        // A client that resets mid-request ends its request, not the app.
        val uncaught = mutableListOf<Throwable>()
        // Collects anything thrown on server threads, so a crash would show up as a non-empty
        // list.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // SO_LINGER with 0 makes close send a reset partway through the request.
            Socket("127.0.0.1", 9101).apply { getOutputStream().write("POST /print/text HTTP/1.1\r\n".toByteArray()); setSoLinger(true, 0) }.close()
            Thread.sleep(300)
            assertEquals(listOf<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        // With the default printer cleared, raw printing answers 409.
        singletonConfig().saveDefaultPrinter(null)
        assertEquals(409, http("POST", "$api/print/raw", "QQ==").first)
    }
}
