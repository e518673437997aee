// The run's USB stand-in: what a USB device is sent by bulk transfer is recorded, where
// Robolectric's connection would keep it in a pipe that closing the connection throws away.
package com.beltelix.stubs

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class HostUsbDeviceConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, length: Int, timeout: Int): Int {
        synchronized(sent) { sent.write(buffer, 0, length) }
        return length
    }

    companion object {
        private val sent = ByteArrayOutputStream()

        /** Everything sent to USB devices in this run, in order. */
        fun sent(): ByteArray = synchronized(sent) { sent.toByteArray() }
    }
}
