// Stand-in for ML Kit's BarcodeScannerOptions: the barcode formats the stand-in BarcodeScanner
// (ZXing) looks for.
package com.google.mlkit.vision.barcode

/** The Barcode.FORMAT_* bits to scan for; 0 means all formats. */
class BarcodeScannerOptions private constructor(internal val formats: Int) {

    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        /** The given formats are ORed together; FORMAT_ALL_FORMATS alone scans for every format. */
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, next -> all or next }
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
