// Stand-in for ML Kit's Barcode (the camera and Play services are not on this host).
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
