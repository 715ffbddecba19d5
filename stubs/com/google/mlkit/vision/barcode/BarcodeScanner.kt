// Stand-in for ML Kit's BarcodeScanner: ML Kit's detector is Android-native, so this one reads
// every barcode in the bitmap's pixels with ZXing (GenericMultipleBarcodeReader over a
// MultiFormatReader) on a worker thread and returns them as a real play-services Task.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.DetectorClient
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlin.math.ceil

/** Scans images for the barcode formats in its options. */
class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : DetectorClient() {

    /**
     * Finds every barcode in [image]. The listeners of the returned task run on the main thread;
     * an image without barcodes gives an empty list.
     */
    fun process(image: InputImage): Task<List<Barcode>> =
        detect { scan(image.uprightBitmap()) }

    private fun scan(bitmap: Bitmap): List<Barcode> {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))

        val wanted = FORMATS.filter { (format, _) ->
            options.formats == Barcode.FORMAT_ALL_FORMATS || options.formats and format != 0
        }.map { it.second }
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to wanted,
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints)
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.map { result ->
            val format = FORMATS.firstOrNull { it.second == result.barcodeFormat }?.first
            Barcode(format ?: Barcode.FORMAT_UNKNOWN, result.text, boxAround(result.resultPoints))
        }
    }

    /** The smallest Rect holding all [points]; null when ZXing gave none. */
    private fun boxAround(points: Array<ResultPoint?>?): Rect? {
        val known = points?.filterNotNull().orEmpty()
        if (known.isEmpty()) return null
        return Rect(
            known.minOf { it.x }.toInt(),
            known.minOf { it.y }.toInt(),
            ceil(known.maxOf { it.x }).toInt(),
            ceil(known.maxOf { it.y }).toInt(),
        )
    }

    private companion object {
        /** ML Kit's format constants and the ZXing format each one stands for. */
        val FORMATS = listOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )
    }
}
