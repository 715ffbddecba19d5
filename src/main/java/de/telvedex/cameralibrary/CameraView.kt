/*
 * Custom FrameLayout that reads its XML attributes into CameraOptions, builds a CameraViewImp
 * engine on an inflated ActivityCameraBinding and starts the camera during construction. The
 * public methods pass listener registration and camera actions straight to that engine. Listeners
 * are also kept in a local list so clearCameraListeners knows which ones to remove from the
 * engine. The construction context must be an Activity, because it is cast to one for the engine.
 */
package de.telvedex.cameralibrary

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.databinding.ActivityCameraBinding
import de.telvedex.ocrlibrary.OcrEngine

class CameraView : FrameLayout, LifecycleObserver {

    private lateinit var binding: ActivityCameraBinding
    /**
     * Holds the listeners added through this view, so that clearCameraListeners can remove exactly
     * those from the engine.
     */
    private val mListeners = mutableListOf<CameraListener>()
    private lateinit var cameraEngine: CameraViewImp

    /**
     * With null attrs, obtainStyledAttributes returns no values, so every setting falls back to
     * the defaults below.
     */
    constructor(context: Context) : super(context, null) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet?) {
        // The binding is inflated without a parent. Its root becomes a child of this view only
        // through addView at the end of initialize.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = ActivityCameraBinding.inflate(inflater)

        // These defaults apply when an attribute is absent: Algorithm.Both, onlyRecipients and
        // hideUI true, and every other flag false.
        var option = OcrEngine.Algorithm.Both
        var debug = false
        var onlyRecipients = true
        var onlyReceiptNumber = false
        var onlyName = false
        var openCV = false
        var onlyHideButtons = false
        var hideUI = true

        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs, R.styleable.CameraView, 0, 0
        )
        try {
            // The integer attribute indexes Algorithm.values() directly, so it must be between 0
            // and the last enum ordinal or this throws.
            option = OcrEngine.Algorithm.values()[styledAttributes.getInteger(R.styleable.CameraView_option, option.ordinal)]
            debug = styledAttributes.getBoolean(R.styleable.CameraView_debug, false)
            onlyRecipients = styledAttributes.getBoolean(R.styleable.CameraView_onlyRecipients, true)
            onlyReceiptNumber = styledAttributes.getBoolean(R.styleable.CameraView_onlyReceiptNumber, false)
            onlyName = styledAttributes.getBoolean(R.styleable.CameraView_onlyName, false)
            openCV = styledAttributes.getBoolean(R.styleable.CameraView_openCV, false)
            onlyHideButtons = styledAttributes.getBoolean(R.styleable.CameraView_onlyHideButtons, false)
            hideUI = styledAttributes.getBoolean(R.styleable.CameraView_hideUI, true)
        } finally {
            // Recycling in finally returns the TypedArray even when the enum lookup above throws.
            styledAttributes.recycle()
        }
        val cameraOptions = CameraOptions(openCV = openCV, onlyName = onlyName, onlyReceiptNumber = onlyReceiptNumber, onlyRecipient = onlyRecipients, debug = debug, option = option, onlyHideButtons = onlyHideButtons, hideUI = hideUI)

        // Passing a context that is not an Activity makes this cast throw ClassCastException, so
        // the view cannot be built.
        cameraEngine =
            CameraViewImp(context, binding, context as Activity, cameraOptions)

        // The camera starts here, inside the constructor, before any listener can be added or any
        // options set.
        cameraEngine.startCamera()

        addView(binding.root)
    }

    /**
     * Duplicates are not checked. Adding the same listener twice stores it twice in both lists, so
     * it receives each callback twice.
     */
    fun addCameraListener(cameraListener: CameraListener) {
        mListeners.add(cameraListener)
        cameraEngine.setCameraListener(cameraListener)
    }

    fun removeCameraListener(cameraListener: CameraListener) {
        mListeners.remove(cameraListener)
        cameraEngine.removeCameraListener(cameraListener)
    }

    /**
     * Clears the local list and removes each listener from the engine as well.
     */
    fun clearCameraListeners() {
        // Only listeners added through this view are removed. Listeners added to the engine in any
        // other way stay registered.
        mListeners.forEach { cameraEngine.removeCameraListener(it) }
        mListeners.clear()
    }

    /**
     * The remaining methods keep no state in this view; they only delegate to the engine.
     */
    fun setOptions(cameraOptions: CameraOptions) {
        cameraEngine.setOptions(cameraOptions)
    }

    fun setSwitchReceiptNumber(switchReceiptNumber: Boolean) {
        cameraEngine.setSwitchReceiptNumber(switchReceiptNumber)
    }

    fun setLight(value: Boolean) {
        cameraEngine.setLight(value)
    }

    fun switchLight() {
        cameraEngine.switchLight()
    }

    fun makePicture() {
        cameraEngine.makePicture()
    }
}
