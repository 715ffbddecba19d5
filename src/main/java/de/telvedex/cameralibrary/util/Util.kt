package de.telvedex.cameralibrary.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Size
import com.google.mlkit.vision.barcode.Barcode

/**
 * Barcode types scanned when the options name none: every type OcrEngine has a name for.
 */
val defaultBarcodeTypes: IntArray = intArrayOf(
    Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
    Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF,
    Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417,
    Barcode.FORMAT_AZTEC
)

/**
 * Crops [bitmap] to [rect], which is given in the coordinates of a preview of [previewSize]. Each
 * axis is scaled by bitmap size / preview size, and the result is kept inside the bitmap.
 */
fun cropImage(bitmap: Bitmap, previewSize: Size, rect: Rect): Bitmap {
    // A 1080 px bitmap over a 540 px wide preview gives xRatio 2, so rect.left 100 becomes 200.
    val xRatio = bitmap.width.toFloat() / previewSize.width
    val yRatio = bitmap.height.toFloat() / previewSize.height
    // Left and top stay inside the bitmap. Right and bottom are at least one past them, so the
    // crop is never empty.
    val left = (rect.left * xRatio).toInt().coerceIn(0, bitmap.width - 1)
    val top = (rect.top * yRatio).toInt().coerceIn(0, bitmap.height - 1)
    val right = (rect.right * xRatio).toInt().coerceIn(left + 1, bitmap.width)
    val bottom = (rect.bottom * yRatio).toInt().coerceIn(top + 1, bitmap.height)
    return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
}
