/*
 * Declares two bitmap operations. One takes a bitmap and four corner coordinates and returns a
 * bitmap. The other returns a map from int keys to nullable points for a bitmap and a PolygonView.
 */
package de.telvedex.cameralibrary

import android.graphics.Bitmap
import android.graphics.PointF
import de.telvedex.cameralibrary.view.PolygonView

interface OpenCVEngineInterface {
    fun getScannedBitmap(
        tempBitmap: Bitmap,
        topLeftX: Float,
        topLeftY: Float,
        topRightX: Float,
        topRightY: Float,
        bottomLeftX: Float,
        bottomLeftY: Float,
        bottomRightX: Float,
        bottomRightY: Float
    ): Bitmap

    fun getEdgePoints(tempBitmap: Bitmap, mPolygonView: PolygonView): Map<Int, PointF?>
}
