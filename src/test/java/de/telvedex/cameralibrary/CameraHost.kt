package de.telvedex.cameralibrary

import android.app.Dialog
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Looper
import android.util.Size
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.telvedex.cameralibrary.data.OcrResult
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.time.Duration

/** The host app's part: an AppCompatActivity with a MaterialComponents theme, declared in no manifest. */
class HostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}

/** Records what a CameraView hands to its listeners. */
class RecordingListener : CameraListener {
    val progress = mutableListOf<Float>()
    val results = mutableListOf<OcrResult>()

    override fun onPictureTaken(ocrResult: OcrResult) {
        results.add(ocrResult)
    }

    override fun onProgress(progress: Float) {
        this.progress.add(progress)
    }
}

/** A host activity holding a CameraView, in front of a back camera that sees [frame]. */
class CameraHost(frame: String?, vararg attributes: Pair<Int, String>) {
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val cameraView: CameraView
    val listener = RecordingListener()

    init {
        if (frame == null) System.clearProperty("camera.frame") else System.setProperty("camera.frame", label(frame))
        registerBackCamera(activity)
        val attributeSet = Robolectric.buildAttributeSet()
        attributes.forEach { (attribute, value) -> attributeSet.addAttribute(attribute, value) }
        cameraView = CameraView(activity, attributeSet.build())
        cameraView.addCameraListener(listener)
        activity.setContentView(cameraView)
        idle()
    }

    fun <T : android.view.View> view(id: Int): T = cameraView.requireViewById(id)

    /** Presses the capture button and waits for the dialog that the scan opens. */
    fun capture(): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        view<android.view.View>(R.id.imgCapture).performClick()
        return awaitDialog(before)
    }

    companion object {
        fun label(name: String): String = File("src/test/resources/labels/$name").absolutePath

        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

        /** Idles the main looper until a dialog other than [before] shows, for at most a minute. */
        fun awaitDialog(before: Dialog?): AlertDialog {
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end) {
                idle()
                val latest = ShadowDialog.getLatestDialog()
                if (latest != null && latest !== before && latest.isShowing) return latest as AlertDialog
                Thread.sleep(20)
            }
            fail("no dialog")
            throw IllegalStateException()
        }

        fun registerBackCamera(context: Context) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                .build()
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        }
    }
}
