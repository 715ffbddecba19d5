// Stand-in for ML Kit's BarcodeScanning: the entry point that hands out BarcodeScanner clients.
package com.google.mlkit.vision.barcode

/** Creates barcode scanners. */
object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
