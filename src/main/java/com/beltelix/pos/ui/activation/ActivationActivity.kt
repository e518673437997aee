/*
 * Runs terminal activation: the activity shows a full-screen form, and when the view model reports
 * that activation succeeded it returns RESULT_OK to its caller and closes. ActivationScreen
 * collects vm.state and redraws from it. Typed or scanned codes go into the view model through
 * onCodeChange, and the Activate button calls vm.activate. The flow runs from input or scan, to
 * onCodeChange, to activate, to state.activated turning true, to onActivated.
 */
package com.beltelix.pos.ui.activation

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.ui.theme.BelteLixTheme
import com.beltelix.pos.ui.theme.danger
import com.beltelix.pos.ui.theme.muted
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ActivationActivity : Hilt_ActivationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KioskController.applyImmersive(this)
        setContent {
            BelteLixTheme {
                Surface(Modifier.fillMaxSize()) {
                    // onActivated sets RESULT_OK before finish() so the caller that launched this
                    // activity receives a success result.
                    ActivationScreen(
                        onActivated = {
                            setResult(RESULT_OK)
                            finish()
                        },
                    )
                }
            }
        }
    }

    /**
     * Opens ML Kit's code scanner limited to QR codes and returns the result asynchronously.
     * onCode runs only when the scan succeeds with a non-blank value, and every other outcome just
     * shows a toast.
     */
    fun scanActivationQr(onCode: (String) -> Unit) {
        val scanner = GmsBarcodeScanning.getClient(
            this,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build(),
        )
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val value = barcode.rawValue.orEmpty().trim()
                if (value.isBlank()) {
                    Toast.makeText(this, "QR code is empty", Toast.LENGTH_LONG).show()
                } else {
                    onCode(value)
                    Toast.makeText(this, "Activation code scanned", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener { error ->
                Toast.makeText(this, error.message ?: "Cannot scan QR code", Toast.LENGTH_LONG).show()
            }
    }
}

@Composable
fun ActivationScreen(onActivated: () -> Unit, vm: ActivationViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current

    // The effect is keyed on state.activated, so it restarts when the flag changes. The if is
    // still needed because the effect also runs on first composition, while the flag is false.
    LaunchedEffect(state.activated) {
        if (state.activated) onActivated()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("BelteLix POS", style = MaterialTheme.typography.headlineMedium)
        Text("Activate this terminal", modifier = Modifier.padding(top = 8.dp, bottom = 24.dp), color = muted, style = MaterialTheme.typography.bodyMedium)
        // The field is controlled, so typed text appears only once the view model writes it back
        // into state.code.
        OutlinedTextField(
            value = state.code,
            onValueChange = vm::onCodeChange,
            label = { Text("Activation code") },
            modifier = Modifier.width(420.dp),
            isError = state.error != null,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None),
        )
        // The error line appears whenever state.error is non-null, and it embeds that value. For
        // example, an error of "expired" is shown as "Invalid activation code (expired)".
        if (state.error != null) {
            Text(
                "Invalid activation code (${state.error})",
                color = danger,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // Activate stays disabled while the code is empty or whitespace only, such as "   ".
        Button(
            onClick = vm::activate,
            modifier = Modifier.padding(top = 24.dp).width(420.dp),
            enabled = state.code.isNotBlank(),
        ) { Text("Activate") }

        // Scanning only works when hosted by ActivationActivity; the scanned code fills the field.
        Button(
            onClick = { (ctx as? ActivationActivity)?.scanActivationQr { vm.onCodeChange(it) } },
            modifier = Modifier.padding(top = 10.dp).width(420.dp),
        ) { Text("Scan code") }
    }
}
