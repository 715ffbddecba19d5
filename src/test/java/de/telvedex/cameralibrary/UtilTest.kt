package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Size
import de.telvedex.cameralibrary.util.cropImage
import de.telvedex.ocrlibrary.util.similarity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    @Test
    fun similarityIsOneMinusEditDistanceOverTheLongerLength() {
        assertEquals(1.0, similarity("", ""), 0.0)
        assertEquals(1.0, similarity("DHL Paket", "dhl paket"), 0.0)
        assertEquals(0.9, similarity("Mustermann", "Musterman"), 1e-9)
        assertEquals(5.0 / 9, similarity("DHL PAKET", "DHL PRIO"), 1e-9)
        assertEquals(0.0, similarity("abc", "xyz"), 0.0)
        assertEquals(0.0, similarity("", "DPD"), 0.0)
    }

    @Test
    fun cropImageMapsThePreviewRectangleOntoTheBitmap() {
        // A 200x400 bitmap behind a 100x100 preview: x doubles and y quadruples.
        val bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixel(20, 80, Color.RED)
        bitmap.setPixel(99, 239, Color.BLUE)
        val crop = cropImage(bitmap, Size(100, 100), Rect(10, 20, 50, 60))
        assertEquals(80, crop.width)
        assertEquals(160, crop.height)
        assertEquals(Color.RED, crop.getPixel(0, 0))
        assertEquals(Color.BLUE, crop.getPixel(79, 159))
        // A rectangle reaching past the preview is kept inside the bitmap.
        val edge = cropImage(bitmap, Size(100, 100), Rect(90, 90, 120, 130))
        assertEquals(20, edge.width)
        assertEquals(40, edge.height)
    }
}
