/*
 * Builds a list of candidate printers from bonded and discovered Bluetooth devices, attached USB
 * devices and a TCP probe of the local subnet, then lets the user pick one, set a print scale,
 * send a test print and save both to config. All screen data lives in one `MutableStateFlow` of
 * `UiState`, and each action replaces it with a modified copy. Bluetooth discovery results arrive
 * through a broadcast receiver, which is registered on the first scan and unregistered in
 * `onCleared`. Network probing runs on IO coroutines in `viewModelScope`, while the USB and
 * Bluetooth paths run on the caller's thread.
 */
package com.beltelix.pos.ui.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltelix.pos.core.config.AppConfig
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.PrinterRef
import com.beltelix.pos.core.config.PrinterTransport
import com.beltelix.pos.print.PrinterManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

@HiltViewModel
class PrinterSetupViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val configStore: ConfigStore,
    private val printerManager: PrinterManager
) : ViewModel() {
    /**
     * The selected printer and print scale start from the stored config. The scale is held as text
     * so the field can hold partial input such as an empty string; it is only checked as a number
     * in `validScale`.
     */
    private val _state = MutableStateFlow(
        UiState(
            selected = configStore.current.defaultPrinter,
            printScale = configStore.current.printScale.toString()
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Guards against registering the receiver twice across repeated scans. `onCleared` also reads
     * it, so that it only unregisters a receiver that was registered.
     */
    private var receiverRegistered = false
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // From Tiramisu on, the typed `getParcelableExtra` overload is used. An intent
                    // with no device is ignored.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    } ?: return
                    addPrinter(
                        PrinterRef(
                            PrinterTransport.BLUETOOTH,
                            device.name ?: "Bluetooth ${device.address}",
                            device.address
                        )
                    )
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finishBluetoothScan()
            }
        }
    }

    /**
     * Replaces `discovered` as a whole instead of merging, so results from earlier scans and a
     * manually entered network printer are dropped. Bonded Bluetooth devices are listed only with
     * the connect permission, while USB devices are always listed.
     */
    fun refresh(hasBtConnectPermission: Boolean) {
        val items = mutableListOf<PrinterRef>()
        if (hasBtConnectPermission) {
            val bt = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            bt?.adapter?.bondedDevices?.forEach {
                items += PrinterRef(PrinterTransport.BLUETOOTH, it.name ?: it.address, it.address)
            }
        }
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        usb?.deviceList?.values?.forEach {
            // The address is "vendorId:productId", for example vendor 1208 and product 514 give
            // "1208:514". This list is not deduplicated, so two identical USB devices appear
            // twice.
            items += PrinterRef(PrinterTransport.USB, it.productName ?: "USB ${it.vendorId}:${it.productId}", "${it.vendorId}:${it.productId}")
        }
        _state.value = _state.value.copy(discovered = items)
    }

    fun scanNearby(
        hasBtConnectPermission: Boolean,
        hasBtScanPermission: Boolean
    ) {
        // The scan message ends up as whichever scan wrote last. Bluetooth sets its progress text,
        // and network overwrites it. USB then finishes synchronously with "USB scan complete." and
        // `scanning = false`, until the network coroutine posts its own result.
        scanBluetooth(hasBtConnectPermission, hasBtScanPermission)
        scanNetwork()
        scanUsb()
    }

    fun scanBluetooth(
        hasBtConnectPermission: Boolean,
        hasBtScanPermission: Boolean
    ) {
        // Bonded devices are added even when the scan permission is missing, so paired printers
        // still show.
        if (hasBtConnectPermission) {
            val bt = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            bt?.adapter?.bondedDevices?.forEach {
                addPrinter(PrinterRef(PrinterTransport.BLUETOOTH, it.name ?: it.address, it.address))
            }
        }

        _state.value = _state.value.copy(scanning = true, scanMessage = "Scanning Bluetooth...")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // With no adapter or no scan permission, the scan ends at once, and the "Scanning
        // Bluetooth..." text just set becomes "Scan complete.".
        if (adapter == null || !hasBtScanPermission) {
            finishBluetoothScan()
            return
        }

        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            context.registerReceiver(bluetoothReceiver, filter)
            receiverRegistered = true
        }
        // Cancels any discovery already in progress so the new one starts fresh. If
        // `startDiscovery` returns false, no finished broadcast will follow, so the scan is ended
        // here.
        adapter.cancelDiscovery()
        if (!adapter.startDiscovery()) finishBluetoothScan()
    }

    fun scanNetwork() {
        _state.value = _state.value.copy(scanning = true, scanMessage = "Scanning network...")
        // Socket connects block, so probing runs on the IO dispatcher. `viewModelScope` cancels it
        // when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            val found = discoverNetworkPrinters()
            found.forEach(::addPrinter)
            _state.update { it.copy(
                scanning = false,
                scanMessage = if (found.isEmpty()) "No network printers found." else "Found ${found.size} network printer(s)."
            ) }
        }
    }

    fun scanUsb() {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        usb?.deviceList?.values?.forEach { device ->
            addPrinter(
                PrinterRef(
                    PrinterTransport.USB,
                    device.productName ?: "USB ${device.vendorId}:${device.productId}",
                    "${device.vendorId}:${device.productId}"
                )
            )
        }
        _state.value = _state.value.copy(scanning = false, scanMessage = "USB scan complete.")
    }

    fun select(ref: PrinterRef) {
        _state.value = _state.value.copy(selected = ref, testMessage = null)
    }

    fun setPrintScale(value: String) {
        // Accepts up to three digits, including an empty string, so the field can be cleared while
        // typing. For example "8" is accepted here and "1000" is rejected; range checking happens
        // later in `validScale`.
        if (value.length <= 3 && value.all(Char::isDigit)) {
            _state.value = _state.value.copy(printScale = value, testMessage = null)
        }
    }

    fun selectNetwork(address: String) {
        // Any earlier NETWORK entry, scanned or typed, is removed so that only this one remains
        // and is selected.
        if (address.isBlank()) return
        val printer = PrinterRef(PrinterTransport.NETWORK, "Network Printer", address.trim())
        _state.value = _state.value.copy(
            discovered = _state.value.discovered.filterNot { it.transport == PrinterTransport.NETWORK } + printer,
            selected = printer,
            testMessage = null
        )
    }

    fun test() {
        // Both `test` and `save` need a selection and an in-range scale. When the scale is
        // invalid, `validScale` has already written an error to `testMessage`.
        val ref = _state.value.selected ?: return
        val scale = validScale() ?: return
        // The callback's `Result` becomes either a success line naming the printer or the
        // failure's message.
        printerManager.testPrint(ref, scale) { result ->
            _state.value = _state.value.copy(
                testMessage = result.fold({ "Test sent to ${ref.name}" }, { "Failed: ${it.message}" })
            )
        }
    }

    fun save() {
        val ref = _state.value.selected ?: return
        val scale = validScale() ?: return
        // The printer is stored before the scale, and `saved` is set only after both calls return.
        configStore.saveDefaultPrinter(ref)
        configStore.savePrintScale(scale)
        _state.value = _state.value.copy(saved = true)
    }

    private fun validScale(): Int? {
        // Non-numeric or empty text gives null from `toIntOrNull`. A number outside `AppConfig`'s
        // bounds is also turned into null, and both cases set the error message.
        val scale = _state.value.printScale.toIntOrNull()?.takeIf { it in AppConfig.MIN_PRINT_SCALE..AppConfig.MAX_PRINT_SCALE }
        if (scale == null) {
            _state.value = _state.value.copy(testMessage = "Print scale must be between 50 and 800")
        }
        return scale
    }

    private fun addPrinter(ref: PrinterRef) {
        // Called from IO (network scan) and main (Bluetooth) threads, so the list is updated
        // atomically.
        _state.update { state ->
            val current = state.discovered
            // Duplicates are matched by transport plus a case-insensitive address, so "AA:BB" and
            // "aa:bb" count as one Bluetooth device.
            if (current.none { it.transport == ref.transport && it.address.equals(ref.address, ignoreCase = true) }) {
                state.copy(discovered = current + ref)
            } else state
        }
    }

    private fun finishBluetoothScan() {
        // Keeps a message that another scan has set since. "Scan complete." replaces the
        // Bluetooth progress message or fills an empty one.
        _state.value = _state.value.copy(scanning = false, scanMessage = _state.value.scanMessage?.takeIf { it != "Scanning Bluetooth..." } ?: "Scan complete.")
    }

    // Probes port 9100 on every other host of the local /24 subnet, at most 32 at a time.
    private suspend fun discoverNetworkPrinters(): List<PrinterRef> {
        // With no usable local address, nothing is probed.
        val localIp = localIpv4() ?: return emptyList()
        val prefix = localIp.hostAddress?.substringBeforeLast('.') ?: return emptyList()

        // With 254 hosts and 32 permits, the probes run in about 8 rounds. Hosts that time out at
        // 250 ms each therefore add up to roughly two seconds.
        val gate = Semaphore(permits = 32)
        return (1..254).map { host ->
            viewModelScope.async(Dispatchers.IO) {
                gate.withPermit {
                    val address = "$prefix.$host"
                    if (address == localIp.hostAddress) return@withPermit null
                    // A refused connection, timeout or other exception yields null, and
                    // `filterNotNull` drops it.
                    runCatching {
                        Socket().use { socket ->
                            socket.connect(InetSocketAddress(address, 9100), 250)
                        }
                        PrinterRef(PrinterTransport.NETWORK, "Network Printer", "$address:9100")
                    }.getOrNull()
                }
            }
        }.awaitAll().filterNotNull()
    }

    // First site-local IPv4 address of an interface that is up and not loopback.
    private fun localIpv4(): Inet4Address? =
        NetworkInterface.getNetworkInterfaces()?.toList()?.asSequence()
            ?.filter { it.isUp && !it.isLoopback }
            ?.flatMap { it.inetAddresses.toList().asSequence() }
            ?.filterIsInstance<Inet4Address>()
            ?.firstOrNull { it.isSiteLocalAddress }

    override fun onCleared() {
        if (receiverRegistered) {
            // Any exception from `unregisterReceiver` is swallowed so that clearing the ViewModel
            // always reaches `super.onCleared()`.
            runCatching { context.unregisterReceiver(bluetoothReceiver) }
        }
        super.onCleared()
    }

    /**
     * Holds the discovered list, the selection, the raw scale text, the save flag, and the scan
     * and test status texts that the screen renders.
     */
    data class UiState(
        val discovered: List<PrinterRef> = emptyList(),
        val selected: PrinterRef? = null,
        val testMessage: String? = null,
        val saved: Boolean = false,
        val scanning: Boolean = false,
        val scanMessage: String? = null,
        val printScale: String = "100"
    )
}
