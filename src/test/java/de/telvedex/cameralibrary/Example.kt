package de.telvedex.cameralibrary

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.telvedex.cameralibrary.data.OcrResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The README's example, a host app's part under Robolectric: an activity holds a CameraView with
 * attributes and a listener, in front of a back camera that sees the picture named by camera.frame.
 *
 *     mvn -q test -Dtest=Example -Dcamera.frame=src/test/resources/labels/label_dhl.png
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    class ScanActivity : AppCompatActivity() {
        lateinit var cameraView: CameraView

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            CameraHost.registerBackCamera(this)
            val attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.option, "Both")
                .addAttribute(R.attr.onlyRecipients, "false")
                .build()
            cameraView = CameraView(this, attributes)
            cameraView.addCameraListener(object : CameraListener {
                override fun onProgress(progress: Float) = println("onProgress: $progress")

                override fun onPictureTaken(ocrResult: OcrResult) = println("onPictureTaken: $ocrResult")
            })
            setContentView(cameraView)
        }
    }

    @Test
    fun scanLabel() {
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        CameraHost.idle()
        val before = ShadowDialog.getLatestDialog()
        activity.cameraView.requireViewById<android.view.View>(R.id.imgCapture).performClick()
        val dialog = CameraHost.awaitDialog(before)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        CameraHost.idle()
    }
}
