/*
 * Concrete CameraEngine that passes engine callbacks on to registered CameraListeners. finishScan
 * hands ocrResult to each listener, and updateProgress logs progress and forwards it. closePreview
 * triggers the activity's back handling.
 */
package de.telvedex.cameralibrary

import android.app.Activity
import android.content.Context
import android.util.Log
import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.databinding.ActivityCameraBinding

class CameraViewImp(
    context: Context,
    binding: ActivityCameraBinding,
    private val activity: Activity,
    cameraOptions: CameraOptions
) : CameraEngine(context, binding, activity, cameraOptions) {

    /**
     * This list allows duplicates, and remove drops only the first matching occurrence.
     */
    private var mListeners = mutableListOf<CameraListener>()

    /**
     * Every listener receives the result the user took over in the dialog.
     */
    override fun finishScan() {
        for (item in mListeners) {
            item.onPictureTaken(ocrResult)
        }
    }

    override fun closePreview() {
        // How the preview closes depends on how the hosting activity handles a back press.
        activity.onBackPressed()
    }

    fun setCameraListener(cameraListener: CameraListener) {
        mListeners.add(cameraListener)
    }

    fun removeCameraListener(cameraListener: CameraListener) {
        mListeners.remove(cameraListener)
    }

    override fun updateProgress(progress: Float) {
        // A progress of 0.5 is logged as 50.0 percent, while listeners still get the raw 0.5.
        val percentage = progress * 100
        Log.d(TAG, "Progress: $percentage percent")
        for (item in mListeners) {
            item.onProgress(progress)
        }
    }

    companion object {
        private const val TAG = "CameraViewImp"
    }

}
