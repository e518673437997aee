// The host's part of a run (the start and the tests): the stand-ins of stubs/ on 127.0.0.1, the
// settings that point the app at them, and what Android would do around the app (deliver a
// started service, answer a picker). Folders of the run are under target/run.
package com.beltelix.stubs

import android.app.Application
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    /** The fixed ports of the device rows in stubs/pos-backend. */
    const val RECEIPT_PRINTER = 19100
    const val KITCHEN = 19101
    const val BAR = 19102
    const val PICKUP = 19103
    const val SCALE = 14001
    const val ECR = 19200
    const val FINGERPRINT = 14370

    val runDir: File = File(System.getProperty("beltelix.run.dir", "target/run")).absoluteFile

    val posBackend: PosBackend by lazy {
        val data = File(runDir, "pos-backend").apply { deleteRecursively() }
        File("stubs/pos-backend").copyRecursively(data)
        PosBackend(data, System.getProperty("beltelix.pos.port", "0").toInt()).start()
    }

    val devices: DeviceStub by lazy {
        DeviceStub(File(runDir, "devices"), RECEIPT_PRINTER, KITCHEN, BAR, PICKUP, SCALE, ECR, FINGERPRINT)
    }

    val drive: DriveStub by lazy {
        DriveStub(File(runDir, "drive").apply { deleteRecursively() }).start()
            .also { System.setProperty("beltelix.drive.url", it.url) }
    }

    /** An activation code (ActivationCodec's format) for this run's POS backend. */
    fun activationCode(co: String = "DEMO", branch: Int = 7, host: String = "127.0.0.1:${posBackend.port}"): String =
        Base64.encodeToString("$co{<|>}$host{<|>}$branch".toByteArray(), Base64.NO_WRAP)

    /** Starts every stand-in and points the app's settings at them. */
    fun start() {
        posBackend
        devices
        drive
        nodeCleanup
    }

    /** Ends the app's node processes when the JVM ends; registered once. */
    private val nodeCleanup by lazy { Runtime.getRuntime().addShutdownHook(Thread { stopNode() }) }

    /** The host's network: the active network reaches the internet (Robolectric's has no such capability). */
    fun online(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /** Android's part for started services: one instance a service, each start delivered to it. */
    private val created = mutableListOf<ServiceController<Service>>()

    fun deliverServices(app: Application, running: MutableMap<String, ServiceController<Service>> = HashMap()): Map<String, Service> {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { created += it }
            }
            controller.withIntent(intent).startCommand(0, running.size)
        }
        return running.mapValues { it.value.get() }
    }

    /** Android's part when the process ends: every service delivered so far is destroyed. */
    fun stopServices() {
        created.forEach { runCatching { it.destroy() } }
        created.clear()
    }

    /** Ends the node processes the app's runtime stand-in started from this JVM. */
    fun stopNode() {
        ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains("server.js") }
            .forEach { it.destroy(); runCatching { it.onExit().get() } }
    }
}
