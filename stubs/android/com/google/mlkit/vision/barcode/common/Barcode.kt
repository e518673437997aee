// Stand-in for ML Kit's Barcode (the camera and Play services are not on this host).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_QR_CODE = 256
    }
}
