package com.beltelix.pos

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.PrinterRef
import com.beltelix.pos.core.config.PrinterTransport
import com.beltelix.stubs.Host
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Points at the DeviceStub listener on Host.RECEIPT_PRINTER, so jobs sent to this printer show up
 * in Host.devices.received(Host.RECEIPT_PRINTER).
 */
val receiptPrinter = PrinterRef(PrinterTransport.NETWORK, "Counter", "127.0.0.1:${Host.RECEIPT_PRINTER}")

/** Activates the terminal against this run's POS backend, as the activation screen would. */
fun activate(printer: PrinterRef? = receiptPrinter, branch: Int = 7): ConfigStore {
    Host.start()
    Host.online(app)
    // Drops jobs left by earlier tests, because the devices folder lasts for the whole run.
    Host.devices.clear()
    return ConfigStore(app).apply {
        saveActivation("DEMO", "127.0.0.1:${Host.posBackend.port}", branch)
        saveDefaultPrinter(printer)
    }
}

/** Runs the main looper and waits (real time too: the app works on IO threads) until [done]. */
fun <T> await(seconds: Long = 20, what: String = "condition", done: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        // A throw, null or false counts as not yet. Any other value ends the wait and is returned,
        // so a Boolean check returns true and a lookup returns what it found.
        runCatching(done).getOrNull()?.takeIf { it != false }?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

fun http(method: String, url: String, body: String? = null): Pair<Int, String> =
    (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = method
        connectTimeout = 3000
        readTimeout = 10000
        if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        // For an error status, reading the input stream throws, so the error stream is read
        // instead. When neither stream has a body, the text is empty.
        responseCode to (runCatching { inputStream } .getOrElse { errorStream })?.readBytes()?.decodeToString().orEmpty()
    }

/** The bot stand-in from stubs/nodejs-project, started by hand on its own state. */
class Bot(state: JSONObject) : AutoCloseable {
    val dir: File = Files.createTempDirectory("bot").toFile()
    private val process: Process

    init {
        Host.stopNode()
        File("stubs/nodejs-project").copyRecursively(dir, overwrite = true)
        File(dir, "bot-config.json").writeText("""{"CO":"DEMO"}""")
        File(dir, "state.json").writeText(state.toString())
        process = ProcessBuilder("node", File(dir, "server.js").path).redirectErrorStream(true)
            .redirectOutput(File(dir, "log.txt")).start()
        // While the server still refuses connections, http throws, and await counts that as not
        // ready yet.
        await(what = "the bot server") { http("GET", "http://127.0.0.1:3001/api/status").first == 200 }
    }

    /**
     * Read from disk on each access, so it shows whatever the server has written since.
     */
    val state: JSONObject get() = JSONObject(File(dir, "state.json").readText())

    fun update(change: (JSONObject) -> Unit) = File(dir, "state.json").writeText(state.also(change).toString())

    override fun close() {
        process.destroy()
        // Waits for the process to exit before deleting dir, because the process works in that
        // folder.
        process.waitFor()
        dir.deleteRecursively()
    }
}

/** The app's own ConfigStore (its Hilt singleton), as an injected receiver gets it. */
fun singletonConfig(): ConfigStore =
    com.beltelix.pos.service.boot.BootReceiver().also { it.onReceive(app, android.content.Intent("com.beltelix.pos.NONE")) }.configStore

/**
 * The simple class name of the intent's target, e.g. a.b.PrintService gives PrintService; null
 * when there is no intent or no component.
 */
fun pending(intent: android.content.Intent?) = intent?.component?.className?.substringAfterLast('.')
