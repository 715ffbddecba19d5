// Stand-in for ML Kit's TextRecognizerOptions: only the default options exist, and the stand-in
// TextRecognizer (tesseract, German and English) has nothing to configure.
package com.google.mlkit.vision.text

/** Options for TextRecognition.getClient. */
class TextRecognizerOptions private constructor() {

    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
