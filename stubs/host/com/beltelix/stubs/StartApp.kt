// The start: runs the app in its host the way a device does. Robolectric creates App from the
// manifest and launches the MAIN/LAUNCHER activity; this follows where the launcher routes, types
// the activation code a user would (-Dbeltelix.activation), runs the main looper until the
// background services start, delivers them as Android would, and writes a PNG of every screen it
// reaches under target/screens. Run: see README.md.
package com.beltelix.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shot = 0

    @Test
    fun start() {
        Host.start()
        Host.online(app)
        say("stand-ins: POS backend ${Host.posBackend.base}, devices in ${Host.devices.outDir}, Drive ${Host.drive.url}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("beltelix.branch")?.let { launch.putExtra("branch_id", it.toInt()) }
        var current: Activity = open(launch)
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName != app.packageName) {
                // A system screen (the permission dialog): the user allows what is asked.
                next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.let {
                    // Every permission the app asks for is granted here without any choice,
                    // whereas on a device the system dialog waits for the user, who may deny some
                    // or all of them.
                    shadowOf(app).grantPermissions(*it)
                    say("system asked for ${it.joinToString()}: allowed")
                }
                continue
            }
            val from = current
            current = open(next)
            if (current.javaClass.simpleName == "ActivationActivity") {
                val code = System.getProperty("beltelix.activation").orEmpty()
                if (code.isBlank()) {
                    say("not activated: the activation screen waits for a code (-Dbeltelix.activation)")
                    return finish()
                }
                compose.onNode(hasSetTextAction()).performTextInput(code)
                compose.onNodeWithText("Activate").performClick()
                compose.waitForIdle()
                capture(current, "activation-entered")
                say("activation: finishing=${current.isFinishing}, result=${shadowOf(current).resultCode}")
                // The activation screen's result code and intent are handed back to the activity
                // that opened it by this call, whereas on a device Android itself delivers a
                // finished activity's result to its caller.
                shadowOf(from).receiveResult(next, shadowOf(current).resultCode, shadowOf(current).resultIntent)
                compose.waitForIdle()
                current = from
            }
        }
        say("idling the main looper 6 s for the background services")
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        Host.deliverServices(app).keys.forEach { say("started ${it.substringAfterLast('.')}") }
        say("print API: OPTIONS /print/html -> ${request("http://127.0.0.1:9101/print/html", "OPTIONS")}")
        say("bot server: GET /api/status -> ${waitFor("http://127.0.0.1:3001/api/status")}")
        finish()
    }

    private fun open(intent: Intent): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch<Activity>(intent).onActivity { activity = it }
        compose.waitForIdle()
        say("opened ${activity.javaClass.simpleName}")
        capture(activity, activity.javaClass.simpleName)
        return activity
    }

    private fun capture(activity: Activity, name: String) {
        val file = File(screens, "%02d-%s.png".format(++shot, name))
        val bitmap = runCatching { compose.onRoot().captureToImage().asAndroidBitmap() }.getOrElse {
            val root = activity.window.decorView
            Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888).also {
                Canvas(it).apply { drawColor(Color.WHITE); root.draw(this) }
            }
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("screen -> $file")
    }

    private fun request(url: String, method: String = "GET"): String = runCatching {
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = method
            connectTimeout = 2000
            readTimeout = 2000
            "$responseCode ${runCatching { inputStream.readBytes().decodeToString() }.getOrDefault("")}"
        }
    }.getOrElse { "unreachable (${it.message})" }

    private fun waitFor(url: String): String {
        repeat(40) {
            val answer = request(url)
            if (answer.startsWith("200")) return answer
            Thread.sleep(250)
        }
        return request(url)
    }

    private fun finish() {
        Host.stopNode()
        say("done; screens in $screens")
    }

    private fun say(text: String) = println("[start] $text")
}
