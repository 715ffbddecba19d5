package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import de.telvedex.cameralibrary.view.PolygonView
import de.telvedex.ocrlibrary.block
import de.telvedex.ocrlibrary.paintLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentAndDebugTest {

    private fun CameraHost.picture(): Bitmap = (view<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap

    private fun assertNear(expected: PointF, actual: PointF?) {
        assertEquals(expected.x, actual!!.x, 10f)
        assertEquals(expected.y, actual.y, 10f)
    }

    @Test
    fun edgePointsAreTheOrderedCornersOfTheLabelOrTheBitmapsOwn() {
        val engine = OpenCVEngineInterfaceImp()
        val polygonView = PolygonView(org.robolectric.RuntimeEnvironment.getApplication())
        val doc = BitmapFactory.decodeFile(CameraHost.label("doc.png"))
        val points = engine.getEdgePoints(doc, polygonView)
        assertNear(PointF(139f, 319f), points[0])
        assertNear(PointF(951f, 299f), points[1])
        assertNear(PointF(119f, 1521f), points[2])
        assertNear(PointF(971f, 1501f), points[3])
        val flat = engine.getScannedBitmap(doc, points[0]!!.x, points[0]!!.y, points[1]!!.x, points[1]!!.y, points[2]!!.x, points[2]!!.y, points[3]!!.x, points[3]!!.y)
        assertEquals(852f, flat.width.toFloat(), 10f)
        assertEquals(1202f, flat.height.toFloat(), 10f)
        // Flat and white to its corners: the dark background is gone.
        listOf(5 to 5, flat.width - 5 to 5, 5 to flat.height - 5, flat.width - 5 to flat.height - 5).forEach { (x, y) ->
            assertTrue(Color.red(flat.getPixel(x, y)) > 200)
        }

        val blank = BitmapFactory.decodeFile(CameraHost.label("blank.png"))
        assertEquals(
            mapOf(0 to PointF(0f, 0f), 1 to PointF(1080f, 0f), 2 to PointF(0f, 1920f), 3 to PointF(1080f, 1920f)),
            engine.getEdgePoints(blank, polygonView)
        )
    }

    @Test
    fun openCVFlattensTheLabelOrFallsBackToTheRectangle() {
        val attributes = arrayOf(R.attr.openCV to "true", R.attr.debug to "true", R.attr.hideUI to "false", R.attr.onlyRecipients to "false")
        val doc = CameraHost("doc.png", *attributes)
        val dialog = doc.capture()
        assertEquals("Erika Beispiel", dialog.content().filterIsInstance<EditText>().first().text.toString())
        // Found: the polygon is shown and the boxes are drawn on the whole frame.
        assertEquals(View.VISIBLE, doc.view<View>(R.id.polygonView).visibility)
        assertEquals(listOf(1080, 1920), listOf(doc.picture().width, doc.picture().height))

        val blank = CameraHost("blank.png", *attributes)
        assertEquals("Keine Einträge gefunden", blank.capture().title)
        // Not found: the picture read is the rectangle's part of the frame.
        val rectangle = blank.view<View>(R.id.rectangle)
        assertEquals(rectangle.width * 1080f / blank.view<View>(R.id.viewFinder).width, blank.picture().width.toFloat(), 1f)
    }

    @Test
    fun debugModeDrawsTheBoxesAndTheBackButtonFirstHidesThem() {
        val host = CameraHost(null, R.attr.debug to "true", R.attr.onlyHideButtons to "true", R.attr.onlyRecipients to "false")
        System.setProperty("camera.frame", CameraHost.frame(paintLabel(block(200, 850, "Max Mustermann", "Hauptstrasse 5", "10115 Berlin"))))
        host.cameraView.makePicture()
        CameraHost.awaitDialog(null)
        assertTrue(host.snackbars().any { it.matches(Regex("benötigte Zeit: \\d+ ms")) })
        val picture = host.picture()
        val pixels = IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }
        // The sender's box (red) over the text block's (green).
        assertTrue(pixels.contains(Color.RED))
        assertEquals(View.VISIBLE, host.view<View>(R.id.imageView).visibility)

        val back = host.view<View>(R.id.backButton)
        back.performClick()
        assertEquals(listOf(View.GONE, View.GONE), listOf(host.view<View>(R.id.imageView).visibility, host.view<View>(R.id.polygonView).visibility))
        assertFalse(host.activity.isFinishing)
        back.performClick()
        assertTrue(host.activity.isFinishing)
    }
}
