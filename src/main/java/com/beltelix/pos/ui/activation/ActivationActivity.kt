package com.beltelix.pos.ui.activation

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.ui.theme.BelteLixTheme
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
     * Starts a QR-only scan. onCode runs only on success with a non-blank code, at most once per
     * scan.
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
