// Stand-in for ML Kit's code scanner (the camera and Play services are not on this host): the
// camera "sees" the code the beltelix.scan.code setting names; with none set, the scan fails.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private var formats = setOf(Barcode.FORMAT_ALL_FORMATS)
        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats = setOf(format) + more.toSet() }
        fun enableAutoZoom(): Builder = this
        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val seen = System.getProperty("beltelix.scan.code")
            ?: return Tasks.forException(IllegalStateException("No code in front of the camera"))
        val format = Barcode.FORMAT_QR_CODE
        if (Barcode.FORMAT_ALL_FORMATS !in options.formats && format !in options.formats) {
            return Tasks.forException(IllegalStateException("No code of the requested format"))
        }
        return Tasks.forResult(Barcode(seen, format))
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = GmsBarcodeScanner(options)
}
