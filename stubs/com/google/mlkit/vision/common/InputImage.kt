// Stand-in for ML Kit's InputImage: holds the bitmap handed to the stand-in detectors, turned
// upright by its rotation when they read it.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

/** An image for the detectors: a bitmap and the clockwise rotation that makes it upright. */
class InputImage private constructor(
    private val bitmap: Bitmap,
    private val rotationDegrees: Int,
) {

    /** The bitmap as the detectors see it, rotated by [rotationDegrees]. */
    internal fun uprightBitmap(): Bitmap {
        if (rotationDegrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    companion object {
        /** [rotationDegrees] must be 0, 90, 180 or 270. */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in listOf(0, 90, 180, 270)) {
                "Invalid rotation: $rotationDegrees"
            }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
