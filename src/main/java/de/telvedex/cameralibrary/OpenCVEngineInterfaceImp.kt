package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.PointF
import de.telvedex.cameralibrary.view.PolygonView
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.hypot
import kotlin.math.max

/**
 * Finds the document quad in a bitmap and warps it flat with OpenCV.
 */
class OpenCVEngineInterfaceImp : OpenCVEngineInterface {

    /**
     * Warps the quad (top-left, top-right, bottom-left, bottom-right) into a new upright bitmap.
     */
    override fun getScannedBitmap(
        tempBitmap: Bitmap,
        topLeftX: Float,
        topLeftY: Float,
        topRightX: Float,
        topRightY: Float,
        bottomLeftX: Float,
        bottomLeftY: Float,
        bottomRightX: Float,
        bottomRightY: Float
    ): Bitmap {
        val tl = Point(topLeftX.toDouble(), topLeftY.toDouble())
        val tr = Point(topRightX.toDouble(), topRightY.toDouble())
        val bl = Point(bottomLeftX.toDouble(), bottomLeftY.toDouble())
        val br = Point(bottomRightX.toDouble(), bottomRightY.toDouble())
        // The output size is the longer of each pair of opposite edges
        val width = max(distance(tl, tr), distance(bl, br)).toInt().coerceAtLeast(1)
        // Both sizes are at least 1, so coinciding corners never ask warpPerspective for an empty
        // output.
        val height = max(distance(tl, bl), distance(tr, br)).toInt().coerceAtLeast(1)
        // The corners map onto the outermost pixels, whose index is size - 1. A width of 400 puts
        // the right edge at x = 399.
        val w = width.toDouble() - 1
        val h = height.toDouble() - 1
        // Both quads run clockwise from top-left. src must list its corners in the same order as
        // dst, or the output is mirrored or twisted.
        val src = MatOfPoint2f(tl, tr, br, bl)
        val dst = MatOfPoint2f(Point(0.0, 0.0), Point(w, 0.0), Point(w, h), Point(0.0, h))
        val transform = Imgproc.getPerspectiveTransform(src, dst)
        val input = bitmapToMat(tempBitmap)
        val output = Mat()
        Imgproc.warpPerspective(input, output, transform, Size(width.toDouble(), height.toDouble()))
        val result = matToBitmap(output)
        // Each mat holds native memory, so all of them are released once the bitmap has been
        // built.
        listOf(src, dst, transform, input, output).forEach { it.release() }
        return result
    }

    /**
     * Returns the corners of the largest four-cornered contour in bitmap pixels
     * (0 = top-left, 1 = top-right, 2 = bottom-left, 3 = bottom-right). Falls back to the
     * bitmap's own corners when no such contour is found.
     */
    override fun getEdgePoints(tempBitmap: Bitmap, mPolygonView: PolygonView): Map<Int, PointF> {
        val w = tempBitmap.width.toDouble()
        val h = tempBitmap.height.toDouble()
        // The mat built here is released inside findDocumentCorners.
        val corners = findDocumentCorners(bitmapToMat(tempBitmap))
            ?: listOf(Point(0.0, 0.0), Point(w, 0.0), Point(0.0, h), Point(w, h))
        // The corners are ordered by their coordinates, not by the order the contour gave them.
        return orderPoints(corners)
    }

    /**
     * Grey, blur, Canny and dilate, then the biggest contours are approximated until one has
     * four corners and covers at least a tenth of the picture. Releases the input mat.
     */
    private fun findDocumentCorners(rgba: Mat): List<Point>? {
        val grey = Mat()
        Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY)
        // The colour mat is released as soon as the grey copy exists, so callers must not reuse
        // it.
        rgba.release()
        Imgproc.GaussianBlur(grey, grey, Size(5.0, 5.0), 0.0)
        val edges = Mat()
        Imgproc.Canny(grey, edges, 75.0, 200.0)
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        // Dilation closes small gaps in the edges, so a document border can form one closed
        // contour.
        Imgproc.dilate(edges, edges, kernel)
        val contours = mutableListOf<MatOfPoint>()
        val hierarchy = Mat()
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        // total() is the pixel count. For a 1000x800 picture, a quad needs an area above 80,000.
        val minArea = grey.total() * 0.1
        // The contour mats stay alive until after the loop and are released there.
        listOf(grey, edges, kernel, hierarchy).forEach { it.release() }

        var result: List<Point>? = null
        // Only the five largest contours are tried.
        for (contour in contours.sortedByDescending { Imgproc.contourArea(it) }.take(5)) {
            val curve = MatOfPoint2f(*contour.toArray())
            val approx = MatOfPoint2f()
            // The tolerance is 2% of the perimeter. A closed contour of 2000 px is simplified to
            // within 40 px.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
            val points = approx.toArray()
            // Four corners alone are not enough: small or concave quads are rejected.
            val isQuad = points.size == 4 && Imgproc.contourArea(approx) > minArea &&
                Imgproc.isContourConvex(MatOfPoint(*points))
            curve.release()
            approx.release()
            if (isQuad) {
                result = points.toList()
                break
            }
        }
        contours.forEach { it.release() }
        return result
    }

    /**
     * Top-left has the smallest x+y, bottom-right the largest. Top-right has the smallest y-x,
     * bottom-left the largest.
     */
    private fun orderPoints(points: List<Point>): Map<Int, PointF> {
        fun List<Point>.pick(selector: (Point) -> Double, max: Boolean): PointF {
            // There are always four points here, so maxBy and minBy never see an empty list.
            val p = if (max) maxBy(selector) else minBy(selector)
            return PointF(p.x.toFloat(), p.y.toFloat())
        }
        // Take the corners (10,10), (200,20), (5,300) and (210,310). x+y picks (10,10) and
        // (210,310). y-x picks (200,20) with -180 and (5,300) with 295.
        return mapOf(
            0 to points.pick({ it.x + it.y }, false),
            1 to points.pick({ it.y - it.x }, false),
            2 to points.pick({ it.y - it.x }, true),
            3 to points.pick({ it.x + it.y }, true)
        )
    }

    private fun distance(a: Point, b: Point): Double = hypot(a.x - b.x, a.y - b.y)

    /**
     * ARGB ints to a CV_8UC4 mat with RGBA byte order.
     */
    private fun bitmapToMat(bitmap: Bitmap): Mat {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val c = pixels[i]
            // Bitmap ints are ARGB. The shifts reorder them to R, G, B, A, and toByte keeps the
            // low 8 bits.
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        val mat = Mat(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
        return mat
    }

    /**
     * CV_8UC4 mat with RGBA byte order to an ARGB_8888 bitmap.
     */
    private fun matToBitmap(mat: Mat): Bitmap {
        val bytes = ByteArray(mat.cols() * mat.rows() * 4)
        mat.get(0, 0, bytes)
        // Bytes are signed, so each one is masked to 0..255 before it is shifted back into ARGB.
        val pixels = IntArray(mat.cols() * mat.rows()) { i ->
            val r = bytes[i * 4].toInt() and 0xFF
            val g = bytes[i * 4 + 1].toInt() and 0xFF
            val b = bytes[i * 4 + 2].toInt() and 0xFF
            val a = bytes[i * 4 + 3].toInt() and 0xFF
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
        return bitmap
    }

    companion object {
        /**
         * This runs once, when the class is first initialised, so the native library is loaded
         * before any Imgproc call.
         */
        init {
            nu.pattern.OpenCV.loadLocally()
        }
    }
}
