// Stand-in for usb-serial-for-android (not served here): every attached USB device is taken as a
// serial adapter with one port, whose interfaces it claims on open; writes go to the device's bulk
// OUT endpoint, which the host's USB stand-in records.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.io.IOException

class UsbSerialProber {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.map(::UsbSerialDriver)

    companion object {
        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}

class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device))
}

class UsbSerialPort(private val device: UsbDevice) {
    private var connection: UsbDeviceConnection? = null

    fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        for (i in 0 until device.interfaceCount) {
            if (!connection.claimInterface(device.getInterface(i), true)) throw IOException("Could not claim interface $i")
        }
        this.connection = connection
    }

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Only checks the ranges. Unlike usb-serial-for-android, which sends the line settings to
        // the adapter, this sends nothing to the device.
        require(baudRate > 0 && dataBits in 5..8 && stopBits in 1..3 && parity in 0..4) { "Invalid parameters" }
    }

    fun write(src: ByteArray, timeout: Int) {
        val conn = connection ?: throw IOException("Port not open")
        var offset = 0
        while (offset < src.size) {
            val chunk = src.copyOfRange(offset, minOf(src.size, offset + CHUNK))
            val written = conn.bulkTransfer(outEndpoint(), chunk, chunk.size, timeout)
            if (written < 0) throw IOException("USB write failed")
            offset += written
        }
    }

    fun close() {
        val conn = connection ?: throw IOException("Port not open")
        connection = null
        for (i in 0 until device.interfaceCount) conn.releaseInterface(device.getInterface(i))
        conn.close()
    }

    private fun outEndpoint(): UsbEndpoint? {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (j in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(j)
                if (ep.direction == UsbConstants.USB_DIR_OUT && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) return ep
            }
        }
        return null
    }

    private companion object {
        const val CHUNK = 16 * 1024
    }
}
