package de.telvedex.cameralibrary

import de.telvedex.cameralibrary.data.OcrResult

/**
 * Receives the results of a CameraView: the progress of a scan as a fraction from 0 to 1, and the
 * result the user took over in the dialog.
 */
interface CameraListener {
    fun onPictureTaken(ocrResult: OcrResult)

    /**
     * Called with a fraction per step, for example 0, 0.3, 0.6 and 1 for one scan.
     */
    fun onProgress(progress: Float)
}
