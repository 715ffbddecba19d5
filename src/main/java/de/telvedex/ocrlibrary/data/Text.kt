package de.telvedex.ocrlibrary.data

import android.graphics.Point
import android.graphics.Rect

/** The engine's own copy of recognised text: blocks of lines of elements, each with its box.
 */
class Text {
    /**
     * Only the block has defaults, so an empty block can be built without arguments. Lines and
     * elements must be given in full.
     */
    data class TextBlock(
        val text: String = "",
        val boundingBox: Rect? = null,
        val cornerPoints: List<Point>? = null,
        val recognizedLanguage: String = "",
        val lines: List<Line> = emptyList()
    )

    data class Line(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: List<Point>?,
        val recognizedLanguage: String,
        val elements: List<Element>
    )

    data class Element(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: List<Point>?,
        val recognizedLanguage: String
    )
}
