/*
 * Shows a printer picker inside a dialog-sized activity and reports success to the caller with
 * RESULT_OK. PrinterDialog reads PrinterSetupViewModel state and filters the discovered printers
 * by the transport of the selected tab. It starts a scan on every tab change, and on Android 12+
 * Bluetooth scans wait for a runtime permission request. Picking a row calls select, Test and Save
 * call the view model, and once the state reports saved, the activity's onSaved callback sets the
 * result and closes. PrinterRow, printerDisplayName and printerDetails only format a PrinterRef
 * for display.
 */
package com.beltelix.pos.ui.printer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.beltelix.pos.core.config.PrinterRef
import com.beltelix.pos.core.config.PrinterTransport
import com.beltelix.pos.ui.theme.BelteLixTheme
import com.beltelix.pos.ui.theme.bg
import com.beltelix.pos.ui.theme.bg2
import com.beltelix.pos.ui.theme.muted
import com.beltelix.pos.ui.theme.ok
import com.beltelix.pos.ui.theme.textPrimary
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hosts [PrinterDialog] as a translucent, centered Dialog-style window instead of a
 * second full-screen page. The activity window is transparent with a dimmed
 * backdrop, and is sized to a fraction of the screen rather than the full screen.
 */
@AndroidEntryPoint
class PrinterSetupActivity : Hilt_PrinterSetupActivity() {
    /**
     * The window background, dimming and outside-touch behaviour are set before setContent, so the
     * first composed frame already draws on the transparent, dimmed window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent backing for the dialog window chrome, plus a dimmed
        // backdrop behind it.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // The suppression is scoped to this run block, so it covers only the two dim-related
        // statements.
        @Suppress("DEPRECATION")
        run {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Changes to the attributes object only take effect when it is assigned back to
            // window.attributes. dimAmount runs from 0 (no dimming) to 1 (fully dark) and only
            // applies while FLAG_DIM_BEHIND is set.
            window.attributes = window.attributes.apply { dimAmount = 0.62f }
        }
        // A tap on the dimmed area finishes without calling setResult, so the caller gets the
        // default RESULT_CANCELED, the same as the close button.
        setFinishOnTouchOutside(true)
        setContent {
            BelteLixTheme {
                // The Surface fills the window that onStart sizes, and its 22dp corners match the
                // border radius that PrinterDialog draws inside it.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(22.dp),
                    color = bg,
                    tonalElevation = 8.dp,
                ) {
                    // Content filling the dialog card; "done" reports RESULT_OK.
                    PrinterDialog(onClose = ::finish, onSaved = { setResult(RESULT_OK); finish() })
                }
            }
        }
    }

    /**
     * Size the window as a centered dialog: ~90% of the screen width and ~92% of its
     * height (measured in onStart, once the window has real metrics). The Surface
     * fills this window, so the dialog itself is this size.
     */
    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // toInt truncates the scaled size. For example, a 1080x2400 display gives a 972 x 2208
        // pixel window. Because onStart runs each time the activity becomes visible, the size is
        // applied again after the activity is recreated.
        window.setLayout((dm.widthPixels * 0.9f).toInt(), (dm.heightPixels * 0.92f).toInt())
    }
}

/** POS printer picker screen. */
@Composable
fun PrinterDialog(
    onClose: () -> Unit,
    onSaved: () -> Unit,
    vm: PrinterSetupViewModel = hiltViewModel(),
) {
    // Every emission from the view model's state flow recomposes the whole dialog.
    val s by vm.state.collectAsState()
    val ctx = LocalContext.current
    // selectedTab is an index into tabs and starts at 0, which is Bluetooth. It uses remember
    // rather than rememberSaveable, so it resets to Bluetooth when the activity is recreated.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Holds the manually typed network address. It is only shown and used when the Network tab has
    // no visible printers.
    var addr by remember { mutableStateOf("") }
    val tabs = listOf(
        "Bluetooth" to PrinterTransport.BLUETOOTH,
        "Network" to PrinterTransport.NETWORK,
        "USB" to PrinterTransport.USB,
    )
    // transport and visible are derived again on every recomposition. s.discovered can hold
    // printers of any transport, and switching tabs changes only this filter, not the underlying
    // list.
    val transport = tabs[selectedTab].second
    val visible = s.discovered.filter { it.transport == transport }
    // Below Android 12 (API 31) BLUETOOTH_CONNECT and BLUETOOTH_SCAN are not runtime permissions,
    // so hasBt returns true and the scan runs straight away.
    fun hasBt(p: String): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
    // The callback ignores the granted map that the launcher returns and checks both permissions
    // again. A denial therefore still calls scanBluetooth, with false flags, and leaves the view
    // model to decide what to do.
    val btPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        vm.scanBluetooth(
            hasBt(Manifest.permission.BLUETOOTH_CONNECT),
            hasBt(Manifest.permission.BLUETOOTH_SCAN),
        )
    }
    // Shared by the tab-change effect and the Scan button, so both paths go through the same
    // Bluetooth permission handling.
    fun scanCurrentTab() {
        when (transport) {
            PrinterTransport.BLUETOOTH -> {
                val conn = hasBt(Manifest.permission.BLUETOOTH_CONNECT)
                val scan = hasBt(Manifest.permission.BLUETOOTH_SCAN)
                // On Android 12+ the scan waits for the runtime permission result
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!conn || !scan)) {
                    btPerm.launch(
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                    )
                } else {
                    vm.scanBluetooth(conn, scan)
                }
            }
            PrinterTransport.NETWORK -> vm.scanNetwork()
            PrinterTransport.USB -> vm.scanUsb()
        }
    }
    // Keyed on selectedTab, this runs once on first composition, which scans Bluetooth, and again
    // on every tab switch. Switching back to a tab scans it again.
    LaunchedEffect(selectedTab) { scanCurrentTab() }
    // The effect also runs on first composition, when saved is false. The check makes onSaved fire
    // only after the view model reports a completed save.
    LaunchedEffect(s.saved) { if (s.saved) onSaved() }
    // The gradient and green border are drawn inside the rounded Surface, so the border follows
    // the 22dp corners of the card.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(bg, bg2)))
            .border(1.dp, BorderGreen, RoundedCornerShape(22.dp))
            .padding(22.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "POS Printer",
                    color = Color(0xFFF8FAFC),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text("Choose the default cashier printer", color = muted)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, null, tint = muted)
            }
        }
        // An empty divider lambda removes TabRow's default divider line under the tabs.
        TabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier.padding(top = 14.dp),
            containerColor = Color.Transparent,
            contentColor = Accent,
            divider = {},
        ) {
            tabs.forEachIndexed { index, (label, _) ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(label) },
                    selectedContentColor = Accent,
                    unselectedContentColor = muted,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Scanning takes precedence over the count. When not scanning, for example, 2 visible
            // printers give "2 printer(s) found" and 0 give "No printers found".
            val statusText = when {
                s.scanning -> "Searching for ${tabs[selectedTab].first} printers..."
                visible.isEmpty() -> "No printers found"
                else -> "${visible.size} printer(s) found"
            }
            Text(statusText, Modifier.weight(1f), color = muted)
            if (s.scanning) {
                CircularProgressIndicator(
                    Modifier.padding(end = 12.dp),
                    color = Cyan,
                )
            }
            // While s.scanning is true this button can't start another scan, but a tab switch
            // still calls scanCurrentTab through the LaunchedEffect.
            OutlinedButton(
                onClick = { scanCurrentTab() },
                enabled = !s.scanning,
                colors = dialogOutlineButtonColors(),
                border = BorderStroke(1.dp, IndigoBorder),
            ) { Text("Scan") }
        }
        Column(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A row is drawn as selected when its ref equals s.selected, so the highlight depends
            // on PrinterRef equality.
            visible.forEach { ref ->
                PrinterRow(ref, s.selected == ref) { vm.select(ref) }
            }
        }
        // The manual entry row disappears as soon as any network printer is discovered. addr stays
        // remembered, so it reappears when the list is empty again.
        if (transport == PrinterTransport.NETWORK && visible.isEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = addr,
                    onValueChange = { addr = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("ip[:port]") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        cursorColor = Accent,
                        focusedBorderColor = Accent,
                        unfocusedBorderColor = SlateBorder,
                        focusedLabelColor = Accent,
                        unfocusedLabelColor = muted,
                    ),
                )
                // The raw text is passed to selectNetwork as typed. No ip or port parsing happens
                // here.
                OutlinedButton(
                    onClick = { vm.selectNetwork(addr) },
                    modifier = Modifier.padding(start = 8.dp),
                    colors = dialogOutlineButtonColors(),
                ) { Text("Use") }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Print Scale", modifier = Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodyMedium)
            // The field shows whatever s.printScale holds after each setPrintScale call, so any
            // filtering or validation lives in the view model. The number keyboard is only a hint.
            OutlinedTextField(
                value = s.printScale,
                onValueChange = vm::setPrintScale,
                modifier = Modifier.width(140.dp),
                label = { Text("%") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    cursorColor = Accent,
                    focusedBorderColor = Accent,
                    unfocusedBorderColor = SlateBorder,
                    focusedLabelColor = Accent,
                    unfocusedLabelColor = muted,
                ),
            )
        }
        // A test message line appears only while testMessage is non-null.
        s.testMessage?.let {
            Text(it, color = muted, modifier = Modifier.padding(top = 8.dp))
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Test and Save are enabled only when a printer is selected. Saving closes the dialog
            // through the s.saved effect, not directly from this click.
            OutlinedButton(
                onClick = vm::test,
                modifier = Modifier.weight(1f),
                enabled = s.selected != null,
                colors = dialogOutlineButtonColors(),
            ) { Text("Test") }
            Button(
                onClick = vm::save,
                modifier = Modifier.weight(1f),
                enabled = s.selected != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ok.copy(alpha = 0.82f),
                    contentColor = Color(0xFFDCFCE7),
                    disabledContainerColor = Color(0xFF334155),
                    disabledContentColor = muted,
                ),
            ) { Text("Save") }
        }
    }
}

/**
 * Tapping the card and tapping the radio button both call the same onClick. The selected flag
 * switches the border to BorderGreenStrong and the background to SelectedCard.
 */
@Composable
private fun PrinterRow(ref: PrinterRef, selected: Boolean, onClick: () -> Unit) {
    Card(
        Modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) BorderGreenStrong else CardBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(if (selected) SelectedCard else CardBg),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = selected,
                onClick = onClick,
                colors = RadioButtonDefaults.colors(
                    selectedColor = ok,
                    unselectedColor = muted,
                ),
            )
            Column(Modifier.padding(start = 8.dp).weight(1f)) {
                Text(
                    printerDisplayName(ref),
                    color = Color(0xFFF1F5F9),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Network detail lines use Cyan and semi-bold, while Bluetooth and USB lines use
                // the muted colour.
                printerDetails(ref).forEach { line ->
                    Text(
                        line,
                        color = if (ref.transport == PrinterTransport.NETWORK) Cyan else muted,
                        fontWeight = if (ref.transport == PrinterTransport.NETWORK) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

private fun printerDisplayName(ref: PrinterRef): String = when (ref.transport) {
    PrinterTransport.NETWORK -> {
        val raw = ref.name.trim()
        if (
            raw.equals("Network Printer", ignoreCase = true) ||
            raw.startsWith("Network printer ", ignoreCase = true) ||
            raw.startsWith("Network ", ignoreCase = true)
        ) {
            "Network Printer"
        } else {
            raw
        }
    }
    else -> ref.name
}

private fun printerDetails(ref: PrinterRef): List<String> = when (ref.transport) {
    PrinterTransport.BLUETOOTH -> listOf("MAC: ${ref.address}")
    PrinterTransport.NETWORK -> {
        val address = ref.address.trim()
        val ip = address.substringBefore(':').ifBlank { address }
        val port = address.substringAfter(':', "9100").ifBlank { "9100" }
        listOf(
            "IP: $ip",
            "Port: $port",
        )
    }
    PrinterTransport.USB -> listOf("USB ID: ${ref.address}")
}

/**
 * A composable function because ButtonDefaults.outlinedButtonColors can only be called from
 * composition. Disabled text uses the theme's muted colour.
 */
@Composable
private fun dialogOutlineButtonColors() = ButtonDefaults.outlinedButtonColors(
    containerColor = Color(0x266366F1),
    contentColor = Color(0xFFC7D2FE),
    disabledContentColor = muted,
)

/**
 * A file-private palette shared by PrinterDialog, PrinterRow and the button colours.
 */
private val Accent = Color(0xFF818CF8)
private val Cyan = Color(0xFF67E8F9)
private val CardBg = Color(0xB31E293B)
private val SelectedCard = Color(0x2522C55E)
private val CardBorder = Color(0x1AFFFFFF)
private val BorderGreen = Color(0x4022C55E)
private val BorderGreenStrong = Color(0x8022C55E)
private val IndigoBorder = Color(0x4D6366F1)
private val SlateBorder = Color(0x4094A3B8)
