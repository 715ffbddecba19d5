// Stand-in for ML Kit's Barcode: one barcode found by the stand-in BarcodeScanner (which reads
// with ZXing), with ML Kit's format constants.
package com.google.mlkit.vision.barcode

import android.graphics.Rect

/** A barcode found in an image: its [format] (a FORMAT_* constant), text and box. */
class Barcode(
    val format: Int,
    val displayValue: String?,
    val boundingBox: Rect?,
) {

    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096
    }
}
