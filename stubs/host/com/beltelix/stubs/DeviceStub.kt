// Stand-in for the devices on TCP (receipt and port printers, the scale, the ECR terminal and the
// ZKTeco reader are not on this host): listens on 127.0.0.1 at each given port and stores the
// bytes of every connection that sends any as <out>/<port>-<n>.bin (an ESC/POS job, an uploaded
// price file); a bare connect (a reachability probe) leaves nothing.
// Start: DeviceStub.main(outDir, port...).
package com.beltelix.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class DeviceStub(val outDir: File, vararg ports: Int) {
    // A port another stand-in of the same run already listens on is left to it: both keep their
    // jobs in the same folder.
    private val sockets = ports.toList().mapNotNull { runCatching { ServerSocket(it, 16, InetAddress.getByName("127.0.0.1")) }.getOrNull() }
    private val seq = AtomicInteger()

    init {
        outDir.mkdirs()
        sockets.forEach { server ->
            thread(isDaemon = true, name = "device-${server.localPort}") {
                while (!server.isClosed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        socket.use { s ->
                            s.soTimeout = 10_000
                            val bytes = runCatching { s.getInputStream().readBytes() }.getOrDefault(ByteArray(0))
                            if (bytes.isNotEmpty()) {
                                val name = "${server.localPort}-${seq.incrementAndGet()}.bin"
                                File(outDir, "$name.part").apply { writeBytes(bytes) }.renameTo(File(outDir, name))
                            }
                        }
                    }
                }
            }
        }
    }

    /** The jobs received on [port], oldest first. */
    fun received(port: Int): List<ByteArray> =
        outDir.listFiles { f -> f.name.startsWith("$port-") && f.name.endsWith(".bin") }.orEmpty()
            .sortedBy { it.name.substringAfter('-').substringBefore('.').toInt() }.map { it.readBytes() }

    fun clear() = outDir.listFiles().orEmpty().forEach { it.delete() }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = DeviceStub(File(args[0]), *args.drop(1).map(String::toInt).toIntArray())
            println("Devices stand-in on 127.0.0.1 ports ${args.drop(1)}, jobs in ${stub.outDir}")
        }
    }
}
