package de.telvedex.ocrlibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import de.telvedex.cameralibrary.util.defaultBarcodeTypes
import org.robolectric.Shadows.shadowOf

/**
 * OcrEngine as CameraEngine drives it: every barcode type, and the scan on a worker thread while
 * the main looper runs the detectors' listeners. Reads the engine's protected results.
 */
class ScanningEngine : OcrEngine() {
    init {
        supportedBarcodes = defaultBarcodeTypes
    }

    val information get() = extractedInformation
    val barcodes get() = extractedBarcodes
    val service get() = finalDeliveryService
    val raw get() = rawScanResult
    val recipientBlocks get() = coordinateRecipientBlocks
    val sender get() = extractedInformation.filter { it.isSender }.map { it.extractedEntities }
    val recipient get() = extractedInformation.filter { it.isRecipient }.map { it.extractedEntities }

    fun scan(
        bitmap: Bitmap,
        option: Algorithm = Algorithm.Both,
        rotationDegrees: Int = 90,
        onlyReceiptNumber: Boolean = false,
        onlyOrderNumber: Boolean = false,
        onlyRecipients: Boolean = false
    ): ScanningEngine {
        val worker = Thread {
            extractInformationFromImage(bitmap, option, rotationDegrees, onlyReceiptNumber, onlyOrderNumber, onlyRecipients)
        }
        worker.start()
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        return this
    }
}

/** A text line at its baseline, or with [barcode] a Code 128 with its top-left corner there. */
class Item(val x: Int, val y: Int, val text: String, val barcode: Boolean = false)

/** Lines of a block, 50 px apart from the baseline [y] on. */
fun block(x: Int, y: Int, vararg lines: String) = lines.mapIndexed { i, line -> Item(x, y + 50 * i, line) }

/** A white 1080x1920 label with black 40 px text and 900x200 barcodes. */
fun paintLabel(items: List<Item>): Bitmap {
    val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f }
    for (item in items) {
        if (!item.barcode) {
            canvas.drawText(item.text, item.x.toFloat(), item.y.toFloat(), paint)
            continue
        }
        val matrix = MultiFormatWriter().encode(item.text, BarcodeFormat.CODE_128, 900, 200)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            if (matrix[x, y]) bitmap.setPixel(item.x + x, item.y + y, Color.BLACK)
        }
    }
    return bitmap
}
