// Stand-in for ML Kit's Text: the result of the stand-in TextRecognizer (which reads with
// tesseract), as blocks of lines of elements (words).
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

/** Recognized text, as [textBlocks] in reading order. */
class Text internal constructor(val textBlocks: List<TextBlock>) {

    /** A paragraph-like block: its lines joined by "\n". */
    class TextBlock internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        val recognizedLanguage: String,
        val lines: List<Line>,
    )

    /** One line of text: its elements joined by " ". */
    class Line internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        val recognizedLanguage: String,
        val elements: List<Element>,
    )

    /** One word. */
    class Element internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val cornerPoints: Array<Point>?,
        val recognizedLanguage: String,
    )
}
