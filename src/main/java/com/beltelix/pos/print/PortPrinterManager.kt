/*
 * Prints department copies of orders as raster images on network printers listed by the backend.
 * loadDevices fetches the branch's printer list, and refresh probes each configured printer with a
 * TCP connect. enqueueOrder runs printOrder on the shared IO scope, which first hands the order to
 * the KDS gateway. printOrder then groups items by their port field and prints one copy per
 * matching printer, skipping the "pickup" group. A printer named pickup instead receives every
 * item in port sections with customer details. PortReceiptCanvas draws each copy into a bitmap of
 * estimated height, crops it to the used height, and EscPos turns it into raster, feed and cut
 * bytes.
 */
package com.beltelix.pos.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Log
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.kds.KdsLanGateway
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Prints department copies of orders on network port printers. */
@Singleton
class PortPrinterManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
    private val configStore: ConfigStore,
    private val kdsLanGateway: KdsLanGateway
) {
    /**
     * SupervisorJob keeps the scope alive when one launched job fails, so later prints and test
     * prints still run. The IO dispatcher suits the blocking HTTP and socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    data class Snapshot(
        val devices: List<DeviceStatus>,
        val error: String? = null
    ) {
        val totalCount: Int get() = devices.size
        // A device counts as connected only when it has an IP and answered the probe.
        val connectedCount: Int get() = devices.count { it.ok }
    }

    /**
     * Any exception from loading becomes an empty snapshot carrying the message, so callers never
     * see a throw. Probes run one after another, so several unreachable printers add up to roughly
     * 1.8 s each.
     */
    suspend fun refresh(): Snapshot = withContext(Dispatchers.IO) {
        runCatching {
            val devices = loadDevices()
            // The && short-circuits, so a device with a blank IP is never probed.
            Snapshot(devices = devices.map { device ->
                DeviceStatus(device = device, ok = device.configured && probe(device.ip, device.port))
            })
        }.getOrElse {
            Snapshot(devices = emptyList(), error = it.message ?: "Unable to load port printers")
        }
    }

    /**
     * Checks run on the caller's thread. Malformed JSON throws JSONException, and a missing
     * items/Data array throws IllegalArgumentException. The call returns "queued" before any
     * printing happens.
     */
    fun enqueueOrder(json: String): JSONObject {
        val data = JSONObject(json)
        // An empty array passes this check, but printOrder then throws and that result is only
        // logged.
        data.optJSONArray("items") ?: data.optJSONArray("Data")
            ?: throw IllegalArgumentException("items is required")
        scope.launch {
            // Failures are turned into an ok=false object so the job never throws. The outcome is
            // only logged, never returned to the caller.
            val result = runCatching { printOrder(json) }
                .getOrElse { JSONObject().put("ok", false).put("error", it.message ?: "Port print failed") }
            Log.i(TAG, "Port print result: $result")
        }
        return JSONObject().put("ok", true).put("queued", true)
    }

    /**
     * Failures on one printer are recorded and the loop goes on to the next. If the device list
     * itself fails to load, ok is false and both arrays are empty. With no enabled, configured
     * printers, failed stays empty and ok is true. The callback always runs on the main thread.
     */
    fun testPrintAll(onResult: (JSONObject) -> Unit) {
        scope.launch {
            val result = runCatching {
                val printed = JSONArray()
                val failed = JSONArray()
                loadDevices().filter { it.enabled && it.configured }.forEach { device ->
                    runCatching {
                        val bytes = TestPrintReceipt.bytes(
                            context,
                            device.name,
                            "${device.ip}:${device.port}"
                        )
                        PrinterTransport.Network("${device.ip}:${device.port}").send(bytes)
                    }.onSuccess {
                        printed.put(device.name)
                    }.onFailure {
                        failed.put(JSONObject().put("printer", device.name).put("error", it.message ?: "Print failed"))
                    }
                }
                JSONObject().put("ok", failed.length() == 0).put("printed", printed).put("failed", failed)
            }.getOrElse {
                JSONObject()
                    .put("ok", false)
                    .put("printed", JSONArray())
                    .put("failed", JSONArray())
                    .put("error", it.message ?: "Unable to load port printers")
            }
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * The order header comes from "order", else the first element of "snData", else an empty
     * object, so later lookups fall back to the first item. A missing or empty items array throws
     * before anything is published.
     */
    @Throws(IOException::class, JSONException::class)
    fun printOrder(json: String): JSONObject {
        val data = JSONObject(json)
        val order = data.optJSONObject("order")
            ?: data.optJSONArray("snData")?.optJSONObject(0)
            ?: JSONObject()
        val items = data.optJSONArray("items") ?: data.optJSONArray("Data") ?: JSONArray()
        if (items.length() <= 0) throw IllegalArgumentException("items is required")

        // Publishing comes before the printer list is loaded, so it still happens when loading
        // fails and printOrder throws.
        kdsLanGateway.publishOrder(json)

        // Keys are normalized names. loadDevices already drops duplicate normalized names, so each
        // key maps to exactly one printer.
        val printerByName = loadDevices()
            .filter { it.enabled && it.configured }
            .associateBy { it.name.normalized() }
        // The insertion-ordered map sends department copies in the order their ports first appear.
        // Items without a port still go to allItems for the pickup copy, while entries that are
        // not objects are dropped from both.
        val grouped = linkedMapOf<String, MutableList<JSONObject>>()
        val allItems = mutableListOf<JSONObject>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            allItems += item
            val port = item.firstText("port", "department", "printer")
            if (port.isBlank()) continue
            // "Kitchen " and "kitchen" both normalize to "kitchen" and share one group.
            grouped.getOrPut(port.normalized(), ::mutableListOf) += item
        }

        val printed = JSONArray()
        val failed = JSONArray()
        // The pickup group is skipped because the pickup printer receives the full order below. A
        // group with no enabled, configured printer of that name is reported under its normalized
        // name.
        grouped.forEach { (portName, portItems) ->
            if (portName == PICKUP_PRINTER_KEY) return@forEach
            val printer = printerByName[portName]
            if (printer == null) {
                failed.put(JSONObject().put("port", portName).put("error", "Printer IP is not configured"))
                return@forEach
            }
            runCatching {
                val bytes = buildDepartmentCheck(printer.name, order, portItems)
                PrinterTransport.Network("${printer.ip}:${printer.port}").send(bytes)
            }.onSuccess {
                printed.put(JSONObject().put("port", printer.name).put("items", portItems.size))
            }.onFailure {
                failed.put(JSONObject().put("port", printer.name).put("error", it.message ?: "Print failed"))
            }
        }

        // This copy prints whenever an enabled, configured pickup printer exists, even if no item
        // names that port.
        printerByName[PICKUP_PRINTER_KEY]?.let { printer ->
            runCatching {
                val bytes = buildDepartmentCheck(
                    department = printer.name,
                    order = order,
                    items = allItems,
                    showPortSections = true,
                    showCustomerDetails = true
                )
                PrinterTransport.Network("${printer.ip}:${printer.port}").send(bytes)
            }.onSuccess {
                printed.put(JSONObject().put("port", printer.name).put("items", allItems.size))
            }.onFailure {
                failed.put(JSONObject().put("port", printer.name).put("error", it.message ?: "Print failed"))
            }
        }

        // ok needs no failures and at least one printed copy. Items that have no port, with no
        // pickup printer set up, give printed=[] and therefore ok=false.
        return JSONObject()
            .put("ok", failed.length() == 0 && printed.length() > 0)
            .put("printed", printed)
            .put("failed", failed)
    }

    @Throws(IOException::class, JSONException::class)
    private fun loadDevices(): List<Device> {
        // An unactivated config returns an empty list without any network call.
        val config = configStore.current
        if (!config.isActivated) return emptyList()
        val url = "${config.posBaseUrl}/GetPortPrinters.php?CO=${config.co}&branch=${config.branchId}"
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Backend returned ${response.code}")
            // A non-array or empty body makes JSONArray throw JSONException, which propagates to
            // the callers.
            val array = JSONArray(response.body?.string().orEmpty())
            return (0 until array.length()).mapNotNull { index ->
                val row = array.optJSONObject(index) ?: return@mapNotNull null
                // A port that is missing or outside 1..65535 becomes 9100, so 0 or 70000 both give
                // 9100. Only enabled=1, or a missing field, enables the device. A blank IP marks
                // the device as not configured.
                Device(
                    id = row.optLong("id"),
                    name = row.firstText("name"),
                    ip = row.firstText("ip"),
                    port = row.optInt("port", 9100).takeIf { it in 1..65535 } ?: 9100,
                    enabled = row.optInt("enabled", 1) == 1,
                    configured = row.firstText("ip").isNotBlank()
                )
            }.filter { it.name.isNotBlank() }.distinctBy { it.name.normalized() }
        }
    }

    /**
     * Header fields (order number, table, type, customer data) are read from the order first and
     * from the first item when blank there.
     */
    private fun buildDepartmentCheck(
        department: String,
        order: JSONObject,
        items: List<JSONObject>,
        showPortSections: Boolean = false,
        showCustomerDetails: Boolean = false
    ): ByteArray {
        val firstItem = items.firstOrNull() ?: JSONObject()
        val orderNo = order.firstText("number", "sn", "id", "order_no", "orderNumber")
            .ifBlank { firstItem.firstText("sn", "id") }
        val table = order.firstText("table", "tables", "table_name")
            .ifBlank { firstItem.firstText("table", "tables") }
        val type = order.firstText("Type", "type").ifBlank { firstItem.firstText("Type", "type") }
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // Port sections group by the raw port text rather than the normalized one, so "Kitchen"
        // and "kitchen" become separate sections here. A blank port gives "OTHER". Without
        // sections, all items share one untitled section.
        val sections = if (showPortSections) {
            items.groupBy { item -> item.firstText("port", "department", "printer").ifBlank { "OTHER" } }.toList()
        } else {
            listOf("" to items)
        }
        val groupedSections = sections.map { (section, sectionItems) ->
            val grouped = linkedMapOf<Pair<String, String>, Double>()
            sectionItems.forEach { item ->
                val name = item.firstText("name", "item", "item_name", "title")
                if (name.isBlank()) return@forEach
                val note = item.firstText("notes", "note", "comment")
                // A missing, zero or negative quantity counts as 1.
                val qty = item.firstNumber("qty", "qun", "quantity").takeIf { it > 0.0 } ?: 1.0
                val key = name to note
                grouped[key] = (grouped[key] ?: 0.0) + qty
            }
            section to grouped
        }
        val cashier = order.firstText("cashier", "user")
        val note = order.firstText("notes", "note")
        val customerName = order.firstText("customerName", "customer_name", "client", "customer")
            .ifBlank { firstItem.firstText("customerName", "customer_name", "client", "customer") }
        val customerPhone = order.firstText("customerPhone", "customer_phone", "phone", "mobile")
            .ifBlank { firstItem.firstText("customerPhone", "customer_phone", "phone", "mobile") }
        val customerAddress = order.firstText("customerAddress", "customer_address", "address")
            .ifBlank { firstItem.firstText("customerAddress", "customer_address", "address") }
        val building = order.firstText("building").ifBlank { firstItem.firstText("building") }
        val floor = order.firstText("floor").ifBlank { firstItem.firstText("floor") }
        val flat = order.firstText("flat").ifBlank { firstItem.firstText("flat") }
        val customerNotes = order.firstText("customerNotes", "customer_notes")
            .ifBlank { firstItem.firstText("customerNotes", "customer_notes") }
        val hasCustomerDetails = showCustomerDetails && listOf(
            customerName,
            customerPhone,
            customerAddress,
            building,
            floor,
            flat,
            customerNotes
        ).any { it.isNotBlank() }
        // itemCount counts merged lines, not units, because each merged line draws one row.
        val itemCount = groupedSections.sumOf { it.second.size }
        val notedLineCount = groupedSections.sumOf { (_, grouped) ->
            grouped.keys.count { it.second.isNotBlank() }
        }
        val estimatedCustomerHeight = if (hasCustomerDetails) 520 else 0
        val estimatedOrderNoteHeight = if (note.isNotBlank()) 120 else 0
        val estimatedHeaderHeight = 850

        // The height is estimated as header + 220 per line + 90 per noted line + one extra term.
        // For 3 lines, 1 noted, no sections and no order note, that is 850+660+90+0=1600. The cap
        // is 20,000, and content past the bitmap is skipped rather than grown into.
        val receipt = PortReceiptCanvas(
            (
                estimatedHeaderHeight +
                    (itemCount * 220) +
                    (notedLineCount * 90) +
                    (
                        if (showPortSections) groupedSections.size * 80
                        else if (note.isNotBlank()) estimatedOrderNoteHeight
                        else estimatedCustomerHeight
                        )
                ).coerceAtMost(20_000)
        )
        // Fixed-size uppercase department header.
        receipt.center(department.uppercase(Locale.ROOT), 56f, true, 8)

        // Inverted block with the order type and number.
        receipt.invertedOrderHeader(orderLabel(type, table), orderNo)

        groupedSections.forEach { (section, grouped) ->
            if (showPortSections) {
                receipt.center(section.uppercase(Locale.ROOT), 35f, true, 10)
            }
            grouped.forEach { (line, qty) ->
                // Quantity and item name, with the note below when present.
                receipt.left("${formatQty(qty)} X ${line.first}", 43f, true, 6)
                if (line.second.isNotBlank()) {
                    receipt.left("NOTE: ${line.second}", 31f, true, 14)
                } else {
                    receipt.space(10)
                }
            }
        }

        if (hasCustomerDetails) {
            receipt.rule()
            receipt.center("CUSTOMER / DELIVERY", 32f, true, 12)
            if (customerName.isNotBlank()) receipt.left("Name: $customerName", 30f, true, 8)
            if (customerPhone.isNotBlank()) receipt.left("Phone: $customerPhone", 30f, true, 8)
            if (customerAddress.isNotBlank()) receipt.left("Address: $customerAddress", 30f, true, 8)
            if (building.isNotBlank()) receipt.left("Building: $building", 29f, false, 8)
            if (floor.isNotBlank()) receipt.left("Floor: $floor", 29f, false, 8)
            if (flat.isNotBlank()) receipt.left("Flat: $flat", 29f, false, 8)
            if (customerNotes.isNotBlank()) receipt.left("Notes: $customerNotes", 29f, true, 8)
        }

        receipt.rule()
        // A blank cashier leaves only the right-aligned timestamp.
        receipt.footerRow(if (cashier.isNotBlank()) "Cashier: $cashier" else "", date)
        if (note.isNotBlank()) receipt.left("Order note: $note", 30f, true, 10)

        // finish may return a new cropped bitmap after recycling the original, so only the
        // returned one is recycled. The finally recycles it even when encoding throws.
        val bitmap = receipt.finish()
        try {
            return EscPos().init().raster(bitmap).feedAndCut().bytes()
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Any failure, such as a refused connection, a timeout after 1800 ms or a bad host, yields
     * false. use closes the socket in every case.
     */
    private fun probe(ip: String, port: Int): Boolean = runCatching {
        Socket().use { socket -> socket.connect(InetSocketAddress(ip, port), 1_800) }
        true
    }.isSuccess

    /**
     * y is the top of the next free row, and every drawing method advances it. The bitmap's size
     * is fixed at construction, so elements that would overflow are skipped rather than enlarging
     * it.
     */
    private class PortReceiptCanvas(estimatedHeight: Int) {
        private val bitmap = Bitmap.createBitmap(PAPER_WIDTH, estimatedHeight, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(bitmap)
        private var y = 18

        init {
            // A new ARGB_8888 bitmap starts transparent, and this fill gives the raster its white
            // background.
            canvas.drawColor(Color.WHITE)
        }

        fun center(text: String, size: Float, bold: Boolean = false, gap: Int = 8) =
            drawText(text, size, bold, Layout.Alignment.ALIGN_CENTER, gap)

        fun left(text: String, size: Float, bold: Boolean = false, gap: Int = 8) =
            drawText(text, size, bold, Layout.Alignment.ALIGN_NORMAL, gap)

        /** Centered inverted block: black background, white title and order number. */
        fun invertedOrderHeader(title: String, orderNo: String) {
            val top = y
            val titleLayout = textLayout(title, 54f, true, Layout.Alignment.ALIGN_CENTER)
            val orderLayout = orderNo.takeIf { it.isNotBlank() }
                ?.let { textLayout("ORDER: $it", 32f, true, Layout.Alignment.ALIGN_CENTER) }
            // The block is 30 px of padding, the title, an optional 10 px gap plus the order line,
            // then 30 px. A 60 px title with no order number gives 120.
            val height = 30 + titleLayout.height + (if (orderLayout != null) 10 + orderLayout.height else 0) + 30
            // A block that does not fit is skipped entirely and y is left unchanged.
            if (top + height > bitmap.height) return
            val fill = Paint().apply { color = Color.BLACK }
            canvas.drawRect(0f, top.toFloat(), PAPER_WIDTH.toFloat(), (top + height).toFloat(), fill)
            var cursorY = top + 20
            drawLayout(titleLayout, cursorY, Color.WHITE)
            cursorY += titleLayout.height + 10
            orderLayout?.let { drawLayout(it, cursorY, Color.WHITE) }
            y = top + height + 10
        }

        /** Cashier left + timestamp right on one line. */
        fun footerRow(left: String, right: String) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 25f
                typeface = Typeface.DEFAULT
            }
            // fontMetrics.top is negative, so subtracting it puts the tallest glyph's top at y.
            val baseline = y - paint.fontMetrics.top
            if (left.isNotBlank()) canvas.drawText(left, MARGIN.toFloat(), baseline, paint)
            if (right.isNotBlank()) {
                val width = paint.measureText(right)
                // The right text ends at the right margin. A 250 px string starts at
                // 576-28-250=298.
                canvas.drawText(right, (PAPER_WIDTH - MARGIN - width), baseline, paint)
            }
            y += (paint.fontMetrics.bottom - paint.fontMetrics.top).toInt() + 8
        }

        fun rule(thick: Boolean = false) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                strokeWidth = if (thick) 5f else 3f
            }
            // A rule always advances y by 20: 5 px above the line and 15 px below it.
            y += 5
            canvas.drawLine(MARGIN.toFloat(), y.toFloat(), (PAPER_WIDTH - MARGIN).toFloat(), y.toFloat(), paint)
            y += 15
        }

        fun space(height: Int) {
            y += height
        }

        fun finish(): Bitmap {
            // Adds 20 px of bottom padding, clamped to the bitmap. With y=900 on a 1600 px bitmap,
            // the crop is 920 px. When content reached the bottom, the original is returned
            // uncropped.
            val finalHeight = (y + 20).coerceIn(1, bitmap.height)
            if (finalHeight == bitmap.height) return bitmap
            val cropped = Bitmap.createBitmap(bitmap, 0, 0, PAPER_WIDTH, finalHeight)
            bitmap.recycle()
            return cropped
        }

        private fun drawText(text: String, size: Float, bold: Boolean, align: Layout.Alignment, gap: Int) {
            // Blank text draws nothing and also skips the gap, so empty fields leave no space
            // behind.
            if (text.isBlank() || y >= bitmap.height) return
            val layout = textLayout(text, size, bold, align)
            if (y + layout.height > bitmap.height) return
            drawLayout(layout, y, Color.BLACK)
            y += layout.height + gap
        }

        private fun textLayout(text: String, size: Float, bold: Boolean, align: Layout.Alignment): StaticLayout {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = size
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            // Text wraps at CONTENT_WIDTH (520 px). FIRSTSTRONG_LTR lets a right-to-left string
            // follow its first strong character, with left-to-right as the default.
            return StaticLayout.Builder.obtain(text, 0, text.length, paint, CONTENT_WIDTH)
                .setAlignment(align)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setIncludePad(false)
                .setLineSpacing(2f, 1f)
                .build()
        }

        private fun drawLayout(layout: StaticLayout, top: Int, color: Int) {
            // Each layout owns its own TextPaint from textLayout, so changing the color here
            // affects only this layout.
            layout.paint.color = color
            canvas.save()
            // The translation puts layout x=0 at the left margin. save/restore keeps it from
            // shifting later drawing.
            canvas.translate(MARGIN.toFloat(), top.toFloat())
            layout.draw(canvas)
            canvas.restore()
        }
    }

    private companion object {
        const val TAG = "PortPrinterManager"
        const val PICKUP_PRINTER_KEY = "pickup"
        const val PAPER_WIDTH = 576
        const val MARGIN = 28
        /**
         * The usable width is 576 - 2*28 = 520 px.
         */
        const val CONTENT_WIDTH = PAPER_WIDTH - (MARGIN * 2)
    }

    data class Device(
        val id: Long,
        val name: String,
        val ip: String,
        val port: Int,
        val enabled: Boolean,
        val configured: Boolean
    )

    data class DeviceStatus(
        val device: Device,
        val ok: Boolean
    )
}

/**
 * Non-string values come back in text form, so a table of 12 yields "12". A missing key yields the
 * empty string.
 */
private fun JSONObject.firstText(vararg keys: String): String {
    for (key in keys) {
        // Keys are tried in order. A key whose value is JSON null or blank after trimming is skipped.
        val value = if (isNull(key)) "" else optString(key).trim()
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun JSONObject.firstNumber(vararg keys: String): Double {
    for (key in keys) {
        // A key whose value cannot be read as a number gives NaN and is skipped. When no key
        // yields a number the result is 0.0, which the quantity lookup treats as 1.
        if (has(key)) {
            val value = optDouble(key)
            if (!value.isNaN()) return value
        }
    }
    return 0.0
}

/**
 * Printer names and item ports both pass through this, which makes matching ignore case and
 * surrounding spaces.
 */
private fun String.normalized(): String = trim().lowercase(Locale.ROOT)

private fun formatQty(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

/** Maps the order type code to a header label, followed by the table when present. */
private fun orderLabel(type: String, table: String): String {
    // Codes match in any case. A blank or unknown type falls back to DINE IN, so ("t", "5") gives
    // "TAKE AWAY 5".
    val base = when (type.uppercase(Locale.ROOT)) {
        "T" -> "TAKE AWAY"
        "C", "O" -> "ONLINE"
        "D" -> "DELIVERY"
        else -> "DINE IN"
    }
    return if (table.isBlank()) base else "$base $table"
}
