package de.telvedex.cameralibrary

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import de.telvedex.cameralibrary.data.OcrResult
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
        // The theme is set before super.onCreate, so AppCompat views inflate with it.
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
        // The frame reaches the camera through the camera.frame property. Clearing it leaves the
        // camera without a picture, which the capture-error test relies on.
        if (frame == null) System.clearProperty("camera.frame") else System.setProperty("camera.frame", label(frame))
        // The camera is registered before the CameraView is built, so the view finds a back
        // camera.
        registerBackCamera(activity)
        val attributeSet = Robolectric.buildAttributeSet()
        attributes.forEach { (attribute, value) -> attributeSet.addAttribute(attribute, value) }
        cameraView = CameraView(activity, attributeSet.build())
        cameraView.addCameraListener(listener)
        activity.setContentView(cameraView)
        idle()
    }

    fun <T : View> view(id: Int): T = cameraView.requireViewById(id)

    /** The texts of the snackbars on screen, oldest first. */
    fun snackbars(): List<String> = descendants(activity.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

    /** Presses the capture button and waits for the dialog that the scan opens. */
    fun capture(): AlertDialog {
        // The dialog on screen before the click is remembered, so it is not mistaken for the new
        // one.
        val before = ShadowDialog.getLatestDialog()
        view<View>(R.id.imgCapture).performClick()
        return awaitDialog(before)
    }

    /** Presses the dialog's take-over button and returns the one result the listener got. */
    fun takeOver(dialog: AlertDialog): OcrResult {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // single() fails if the take-over reported no result or more than one.
        return listener.results.single()
    }

    companion object {
        fun label(name: String): String = File("src/test/resources/labels/$name").absolutePath

        /** Writes [bitmap] to a temporary PNG, deleted when the JVM exits, and returns its path for camera.frame. */
        fun frame(bitmap: Bitmap): String = File.createTempFile("frame", ".png").apply {
            deleteOnExit()
            // PNG ignores the quality value, so the frame is stored losslessly.
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path

        /**
         * Runs the main-looper tasks that fall due within the next 50 ms of fake time.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

        /**
         * Depth-first with the view itself first, so the list follows layout order.
         */
        fun descendants(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) view.children.flatMap { descendants(it) }.toList() else emptyList()

        /** Idles the main looper until a dialog other than [before] shows, for at most a minute. */
        fun awaitDialog(before: Dialog?): AlertDialog {
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end) {
                // The looper is drained and real time also passes, so work outside the main looper
                // can finish and post the dialog.
                shadowOf(Looper.getMainLooper()).idle()
                val latest = ShadowDialog.getLatestDialog()
                // isShowing excludes a dialog that was created but has already been dismissed.
                if (latest != null && latest !== before && latest.isShowing) return latest as AlertDialog
                Thread.sleep(20)
            }
            throw AssertionError("no dialog")
        }

        fun registerBackCamera(context: Context) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            // Offers two YUV output sizes for CameraX to choose from.
            val map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                .build()
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            val manager = context.getSystemService(CameraManager::class.java)!!
            // This is skipped when id 0 is already registered, so several hosts in one test do not
            // add it twice.
            if ("0" !in manager.cameraIdList) shadowOf(manager).addCamera("0", characteristics)
        }
    }
}

/**
 * AlertDialog has no getter for its title, so the title view is read directly.
 */
val AlertDialog.title: String get() = requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

/** The views of the dialog's own content: the block on screen, its buttons and messages. */
fun AlertDialog.content(): List<View> = CameraHost.descendants(requireViewById(androidx.appcompat.R.id.custom))

/**
 * Buttons are matched by their visible text. This throws if no button has it.
 */
fun AlertDialog.button(text: String) = content().first { it is android.widget.Button && it.text == text }
