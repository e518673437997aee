/*
 * Builds ESC/POS byte sequences with EscPos from receipt input (HTML, a data-URL image, a bitmap,
 * plain text or raw Base64) and sends them to the configured default printer; it also sends
 * cash-drawer pulses and test prints. The public print methods check the printer and input on the
 * calling thread, show a toast and return early on failure, then hand off to send(). Every write
 * goes through sendBytes, which holds printerLock while it opens a transport and writes.
 * Fire-and-forget prints only log and toast on failure, while openCashDrawer and testPrint pass a
 * Result to their callback on the main thread.
 */
package com.beltelix.pos.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.PrinterRef
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sends ESC/POS jobs to the default printer. All outbound writes share a
 * single lock so a cash-drawer kick never interleaves with a receipt.
 */
@Singleton
class PrinterManager @Inject constructor(
    @ApplicationContext private val context: Context,
    val configStore: ConfigStore,
) {
    /**
     * SupervisorJob keeps one failed print job from cancelling the scope and the other jobs in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val printerLock = Mutex()

    fun printReceiptHtml(html: String) {
        printReceiptText(htmlToReceiptText(html))
    }

    fun printReceiptRaster(dataUrl: String) {
        val printer = configStore.current.defaultPrinter ?: run { toast("No default printer selected"); return }
        // substringAfter(',') drops a header such as "data:image/png;base64,"; if there is no
        // comma, the whole string is decoded.
        val imageBytes = runCatching { Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT) }
            .getOrElse { toast("Invalid receipt image"); return }
        // decodeByteArray returns null when the bytes are not a decodable image.
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: run {
            toast("Unable to render receipt image")
            return
        }
        // The bitmap is created here, so it is recycled in finally even if encoding throws.
        val bytes = try {
            EscPos()
                .init()
                .raster(bitmap)
                .feedAndCut()
                .bytes()
        } finally {
            bitmap.recycle()
        }
        send(printer, bytes)
    }

    fun printReceiptBitmap(bitmap: Bitmap) {
        val printer = configStore.current.defaultPrinter ?: run { toast("No default printer selected"); return }
        // The caller's bitmap is not recycled, so the caller still owns it.
        val bytes = EscPos()
            .init()
            .raster(bitmap)
            .feedAndCut()
            .bytes()
        send(printer, bytes)
    }

    fun printReceiptText(text: String) {
        val printer = configStore.current.defaultPrinter ?: run { toast("No default printer selected"); return }
        val scale = configStore.current.printScale
        val bytes = EscPos()
            .init()
            .textScale(scale)
            .alignLeft()
            .text(text.trim())
            .feedAndCut()
            .bytes()
        send(printer, bytes)
    }

    /** Returns false when nothing is sent: no default printer, or input that is not Base64. */
    fun printRawBase64(base64: String): Boolean {
        val printer = configStore.current.defaultPrinter ?: run { toast("No default printer selected"); return false }
        // Bad Base64 returns false without a toast, and true only means the job was queued, not
        // that it printed.
        val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrElse { return false }
        send(printer, bytes)
        return true
    }

    fun openCashDrawer(onResult: (Result<Unit>) -> Unit) {
        scope.launch {
            // runCatching turns both a missing printer and transport errors into a failed Result.
            val result = runCatching {
                val printer = configStore.current.defaultPrinter
                    ?: error("No POS printer selected")
                val bytes = EscPos().drawerPulse().bytes()
                sendBytes(printer, bytes)
            }
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    fun hasDefaultPrinter(): Boolean = configStore.current.defaultPrinter != null

    fun testPrint(ref: PrinterRef, scale: Int = configStore.current.printScale, onResult: (Result<Unit>) -> Unit) {
        // The bytes are built on the calling thread before the coroutine starts, and only the send
        // runs on IO.
        val bytes = TestPrintReceipt.bytes(context, ref.name, ref.address)
        scope.launch {
            val result = runCatching { sendBytes(ref, bytes) }
            withContext(Dispatchers.Main) { onResult(result) }
        }
    }

    private suspend fun sendBytes(printer: PrinterRef, bytes: ByteArray) {
        printerLock.withLock {
            // A new transport is created for each job, inside the lock, so connections are never
            // shared between jobs.
            val transport = PrinterTransport.forRef(context, printer)
            transport.send(bytes)
        }
    }

    private fun send(printerRef: PrinterRef, bytes: ByteArray) {
        scope.launch {
            runCatching { sendBytes(printerRef, bytes) }.onFailure { t ->
                Log.e(TAG, "print failed", t)
                withContext(Dispatchers.Main) {
                    toast("Print failed: ${t.message}")
                }
            }
        }
    }

    private fun htmlToReceiptText(html: String): String =
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    private fun toast(msg: String) {
        // Posting to Main lets toast be called from IO coroutines as well as the UI thread.
        scope.launch(Dispatchers.Main) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        const val TAG = "PrinterManager"
    }
}
