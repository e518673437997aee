// The run's USB stand-in: Robolectric's UsbManager opens connections that keep what is written to
// the device in a pipe; this keeps each connection's pipe drained into a record per device name,
// so the bytes a USB printer was sent can be read back.
package com.beltelix.stubs

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

@Implements(UsbManager::class)
class HostUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection {
        val connection = super.openDevice(device)
        val sink = received.getOrPut(device.deviceName) { ByteArrayOutputStream() }
        val shadow = Shadow.extract<ShadowUsbDeviceConnection>(connection)
        thread(isDaemon = true, name = "usb-${device.deviceName}") {
            // Robolectric makes the pipe when a driver claims an interface.
            while (ReflectionHelpers.getField<Any?>(shadow, "outgoingDataPipedInputStream") == null) Thread.sleep(20)
            val pipe = shadow.outgoingDataStream
            val buffer = ByteArray(4096)
            while (true) {
                val n = runCatching { pipe.read(buffer) }.getOrDefault(-1)
                if (n < 0) break
                synchronized(sink) { sink.write(buffer, 0, n) }
            }
        }
        return connection
    }

    companion object {
        private val received = ConcurrentHashMap<String, ByteArrayOutputStream>()

        /** What the device of this name was sent so far. */
        fun received(deviceName: String): ByteArray = received[deviceName]?.let { synchronized(it) { it.toByteArray() } } ?: ByteArray(0)
    }
}
