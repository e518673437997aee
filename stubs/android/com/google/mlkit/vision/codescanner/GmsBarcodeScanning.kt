// Stand-in for ML Kit's code scanner (the camera and Play services are not on this host): the
// camera "sees" the code the beltelix.scan.code setting names; with none set, the scan fails.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = this
        fun enableAutoZoom(): Builder = this
        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val seen = System.getProperty("beltelix.scan.code")
            ?: return Tasks.forException(IllegalStateException("No code in front of the camera"))
        return Tasks.forResult(Barcode(seen))
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = GmsBarcodeScanner()
}
