// Stand-in for ML Kit's TextRecognition: the entry point that hands out TextRecognizer clients.
package com.google.mlkit.vision.text

/** Creates text recognizers. */
object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
