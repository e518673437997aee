/*
 * Shows the settings screen full-screen in immersive mode, backed by SettingsViewModel.
 * SettingsScreen renders the view model's state: two radio rows pick the WhatsApp mode, and a URL
 * field appears only in Remote mode. Edits stay in the view model until Save, which persists them.
 * Two buttons open the printer and Wi-Fi setup activities without waiting for a result. A "Saved."
 * note appears after the first save.
 */
package com.beltelix.pos.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.ui.printer.PrinterSetupActivity
import com.beltelix.pos.ui.theme.BelteLixTheme
import com.beltelix.pos.ui.theme.muted
import com.beltelix.pos.ui.wifi.WifiSetupActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * The owner's settings panel. Currently hosts one setting — the WhatsApp mode +
 * remote URL, with the RAM-based recommendation; saving decides whether the local
 * Node engine runs. Shown immersive.
 */
@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive mode is applied to this activity before any content is set.
        KioskController.applyImmersive(this)
        setContent {
            BelteLixTheme {
                // Closing only finishes the activity. Mode or URL edits made since the last Save
                // live only in the view model state and are dropped.
                Surface(Modifier.fillMaxSize()) { SettingsScreen(onClose = { finish() }) }
            }
        }
    }
}

@Composable
fun SettingsScreen(onClose: () -> Unit, vm: SettingsViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
            OutlinedButton(onClick = onClose) { Text("Close") }
        }
        Text("WhatsApp + AI server", style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp))
        // The recommendation is computed once, when the view model is created, so it does not
        // change while the screen is open.
        Text(state.recommendation, color = muted, style = MaterialTheme.typography.bodySmall)

        // Selecting a mode only updates in-memory state. Nothing is persisted and the Node engine
        // is not touched until Save.
        ModeRow("Local — run on this device", state.mode == WhatsappMode.LOCAL) {
            vm.setMode(WhatsappMode.LOCAL)
        }
        ModeRow("Remote — use a remote server", state.mode == WhatsappMode.REMOTE) {
            vm.setMode(WhatsappMode.REMOTE)
        }
        // When switching to Local, the typed URL stays in state but is hidden, and save stores no
        // URL for Local mode.
        if (state.mode == WhatsappMode.REMOTE) {
            OutlinedTextField(
                value = state.remoteUrl,
                onValueChange = vm::setRemoteUrl,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Server URL") },
                singleLine = true,
            )
        }

        // Started with startActivity rather than for a result, so the RESULT_OK that
        // PrinterSetupActivity sets is not read here.
        OutlinedButton(
            onClick = { ctx.startActivity(Intent(ctx, PrinterSetupActivity::class.java)) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text("Printer setup") }
        OutlinedButton(
            onClick = { ctx.startActivity(Intent(ctx, WifiSetupActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Wi-Fi setup") }

        Button(onClick = vm::save, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Save") }
        // savedTick only grows, so once the first save has happened "Saved." stays visible even
        // after later unsaved edits.
        if (state.savedTick > 0) {
            Text("Saved.", modifier = Modifier.padding(top = 4.dp), color = muted)
        }
    }
}

@Composable
private fun ModeRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is selectable and shares onClick with the radio button, so tapping either the
    // label or the radio picks the mode.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}
