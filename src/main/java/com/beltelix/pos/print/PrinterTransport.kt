/*
 * Chooses and drives a byte transport for a configured printer: forRef maps the PrinterRef's
 * transport kind to a Network, Bluetooth or Usb sink, each built from the ref's address string.
 * Each send opens its own connection, writes all the bytes, flushes and closes it, so no
 * connection is held between jobs. Failures reach the caller as exceptions.
 */
package com.beltelix.pos.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.beltelix.pos.core.config.PrinterRef
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * Write-only raw byte sink for a printer, over network, Bluetooth or USB serial.
 */
interface PrinterTransport {
    fun send(bytes: ByteArray)

    companion object {
        // The when over the config enum has no else branch, so a new transport kind added there
        // fails compilation until it is mapped here.
        fun forRef(context: Context, ref: PrinterRef): PrinterTransport = when (ref.transport) {
            com.beltelix.pos.core.config.PrinterTransport.NETWORK -> Network(ref.address)
            com.beltelix.pos.core.config.PrinterTransport.BLUETOOTH -> Bluetooth(context, ref.address)
            com.beltelix.pos.core.config.PrinterTransport.USB -> Usb(context, ref.address)
        }

        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /** Raw TCP to host:port (default 9100). */
    class Network(private val address: String) : PrinterTransport {
        override fun send(bytes: ByteArray) {
            val host = address.substringBefore(':')
            val port = address.substringAfter(':', "9100").toIntOrNull() ?: 9100
            // The connect times out after 4_000 ms; nothing is read back, so the connect is the
            // only step with a timeout.
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 4_000)
                s.getOutputStream().apply {
                    write(bytes)
                    flush()
                }
            }
        }
    }

    /**
     * Bluetooth Classic RFCOMM socket to the device at [mac], using SPP_UUID.
     * Requires BLUETOOTH_CONNECT on API 31+.
     */
    class Bluetooth(private val context: Context, private val mac: String) : PrinterTransport {
        @SuppressLint("MissingPermission")
        override fun send(bytes: ByteArray) {
            // Throws IllegalStateException on API 31+ when BLUETOOTH_CONNECT is missing; below API
            // 31, hasBtPermission returns true.
            check(hasBtPermission(context)) { "BLUETOOTH_CONNECT not granted" }
            val adapter = context.btAdapter() ?: error("No Bluetooth adapter")
            val device = adapter.getRemoteDevice(mac)
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Discovery is cancelled before connecting because an ongoing scan slows RFCOMM
            // connections.
            adapter.cancelDiscovery()
            socket.use { s -> s.connect(); s.outputStream.apply { write(bytes); flush() } }
        }
    }

    /**
     * USB serial printer, matched by the vendor and product id parsed from [address].
     * The port is opened and closed again for each job.
     */
    class Usb(private val context: Context, private val address: String) : PrinterTransport {
        override fun send(bytes: ByteArray) {
            // The address is decimal "vid:pid", e.g. "1208:514"; a missing or non-numeric part
            // becomes -1, which matches no device, so send fails with "not found".
            val (vid, pid) = address.split(':').let {
                (it.getOrNull(0)?.toIntOrNull() ?: -1) to (it.getOrNull(1)?.toIntOrNull() ?: -1)
            }
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val driver = UsbSerialProber.getDefaultProber()
                .findAllDrivers(usbManager)
                .firstOrNull { it.device.vendorId == vid && it.device.productId == pid }
                ?: error("USB printer $address not found")
            // openDevice returns null when the app lacks USB permission for the device.
            val connection = usbManager.openDevice(driver.device)
                ?: error("USB permission not granted for $address")
            // Only the driver's first serial port is used.
            val port = driver.ports.first()
            port.open(connection)
            try {
                // 9600 baud, 8 data bits, 1 stop bit, no parity.
                port.setParameters(9600, 8, 1, 0)
                // The write times out after 5_000 ms; close in finally runs even if setParameters
                // or write throws.
                port.write(bytes, 5_000)
            } finally {
                port.close()
            }
        }
    }
}

private fun Context.btAdapter(): BluetoothAdapter? =
    (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

/**
 * The runtime BLUETOOTH_CONNECT permission exists from API 31 (S); earlier versions grant
 * Bluetooth access at install time, so the check passes there.
 */
private fun hasBtPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
