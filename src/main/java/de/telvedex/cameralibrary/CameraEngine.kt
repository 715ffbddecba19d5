/*
 * Drives a CameraX back-camera preview and still capture, turns each captured frame into a bitmap,
 * optionally straightens it through the OpenCV engine or crops it to the on-screen rectangle, and
 * runs the inherited OCR extraction on it. startCamera must be called first: it binds the views
 * through init and, once the camera provider is ready, binds preview and capture and wires the
 * buttons. A capture goes from takePicture to a worker thread in extractInformationFromImage,
 * which reports progress through updateProgress and then, back on the main thread, builds an
 * editable review dialog from the inherited extraction results. Accepting that dialog rebuilds the
 * entries from the user's edits into ocrResult and calls finishScan, which subclasses supply along
 * with closePreview and updateProgress. cameraOptions is read at every stage, so replacing it
 * through setOptions changes later captures and dialogs.
 */
package de.telvedex.cameralibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.snackbar.Snackbar

import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.data.OcrResult
import de.telvedex.cameralibrary.databinding.ActivityCameraBinding
import de.telvedex.cameralibrary.util.cropImage
import de.telvedex.cameralibrary.view.PolygonView
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.Text

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.text.DecimalFormat
import java.util.concurrent.ExecutionException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The binding must hold every view that init reads, plus loadingPanel, and the context must lead
 * to a LifecycleOwner through its ContextWrapper chain, or binding the camera fails.
 */
abstract class CameraEngine(
    private val context: Context,
    private val binding: ActivityCameraBinding,
    private val activity: Activity,
    private var cameraOptions: CameraOptions
) : OcrEngine() {

    /**
     * Starts as an empty result and is replaced only in the take-over handler of the success
     * dialog, just before finishScan runs, so subclasses can read it there.
     */
    protected var ocrResult: OcrResult = OcrResult()
    private lateinit var mPreviewView: PreviewView
    private lateinit var mRectangle: View
    private lateinit var mCameraBottomView: View
    private lateinit var mImgCapture: ImageButton
    private lateinit var mImgFlashlight: ImageButton
    private lateinit var mBackButton: ImageButton
    private lateinit var mImageView: ImageView
    private lateinit var mPolygonView: PolygonView
    private lateinit var metrics: DisplayMetrics
    /**
     * Stays null until bindPreview has run, so makePicture does nothing before the camera is
     * bound.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var camera: Camera
    private lateinit var cameraControl: CameraControl
    /**
     * Nullable so that setLight and switchLight can test it. cameraControl is assigned in the same
     * step of bindPreview, so a non-null cameraInfo also means cameraControl is set.
     */
    private var cameraInfo: CameraInfo? = null
    private lateinit var cameraSelector: CameraSelector
    /**
     * Used only when cameraOptions.openCV is set, for edge detection and the perspective warp of
     * the captured bitmap.
     */
    private val cvEngine = OpenCVEngineInterfaceImp()

    private fun init() {
        // Init UI Elements
        mImgCapture = binding.imgCapture
        // All view fields are assigned before updateUI runs below, because the show and hide
        // helpers write to these lateinit fields.
        mImgFlashlight = binding.imgFlashlight
        mPreviewView = binding.viewFinder
        // FILL_CENTER scales the preview to fill the view and crops the overflow. COMPATIBLE makes
        // PreviewView render through a TextureView.
        mPreviewView.scaleType = PreviewView.ScaleType.FILL_CENTER
        mPreviewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        mBackButton = binding.backButton
        mRectangle = binding.rectangle
        mCameraBottomView = binding.cameraBottomView
        mPolygonView = binding.polygonView
        mImageView = binding.imageView
        // Reset progress bar
        updateProgress(0F)
        // Update UI
        updateUI()
    }

    /**
     * Update user interface for correct presettings
     */
    private fun updateUI() {
        // Create rectangle and set the screen orientation
        createRectangle()
        // Disable UI elements for each algorithm
        hideUIElements(cameraOptions)
        // Set OCR pattern
        setPattern(cameraOptions.ocrPattern)
        // Set supported barcodes
        setBarcodeList(cameraOptions.checkBoxBarcodeList)
    }

    /**
     * Hides UI elements depending on the selection. The "on hide buttons" options only hides the buttons,
     * the "on hide UI" option hides the camera bottom view, buttons and rectangle, like a full screen.
     */
    private fun hideUIElements(cameraOptions: CameraOptions) {
        // onlyHideButtons is checked first, so it wins when hideUI is also set. The back button
        // and the rectangle then stay visible and only the capture controls disappear.
        if (cameraOptions.onlyHideButtons) {
            showUI()
            hideButtons()
        } else if (cameraOptions.hideUI) {
            // Full-screen case. No rectangle is shown, which is why the capture path later keeps
            // the whole frame instead of cropping.
            hideUI()
        } else {
            showUI()
        }
    }

    /**
     * Shows UI elements
     */
    private fun showUI() {
        mBackButton.visibility = View.VISIBLE
        mRectangle.visibility = View.VISIBLE
        mCameraBottomView.visibility = View.VISIBLE
        mImgCapture.visibility = View.VISIBLE
        mImgFlashlight.visibility = View.VISIBLE
    }

    /**
     * Hides UI elements
     */
    private fun hideUI() {
        mBackButton.visibility = View.GONE
        mRectangle.visibility = View.GONE
        mCameraBottomView.visibility = View.GONE
        mImgCapture.visibility = View.GONE
        mImgFlashlight.visibility = View.GONE
    }

    /**
     * Hides buttons
     */
    private fun hideButtons() {
        // INVISIBLE keeps the bottom bar's layout space while the two buttons are removed with
        // GONE.
        mCameraBottomView.visibility = View.INVISIBLE
        mImgCapture.visibility = View.GONE
        mImgFlashlight.visibility = View.GONE
    }

    /**
     * Create custom rectangle for different algorithm
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun createRectangle() {
        // 250 dp converted to pixels for this display, for example 750 px at a density of 3.0.
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            250F,
            activity.resources.displayMetrics
        ).toInt()
        // Portrait mode for ScanOnly, otherwise the user's orientation
        if (cameraOptions.option == OcrEngine.Algorithm.ScanOnly) {
            // set a custom height for the rectangle
            val layoutParams = mRectangle.layoutParams
            // Only ScanOnly changes the rectangle height. The other algorithms keep the height
            // from the layout.
            layoutParams.height = height
            mRectangle.layoutParams = layoutParams
            // ScanOnly locks the activity to portrait.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            // Every other algorithm follows the user's orientation setting.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    /**
     * Public entry point. init runs at once, but the camera is bound only later, on the main
     * thread, when the provider future completes. If that future fails, the exception is
     * swallowed, nothing is bound, imageCapture stays null and makePicture and the light methods
     * do nothing.
     */
    fun startCamera() {
        init()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                bindPreview(cameraProvider)
            } catch (e: InterruptedException) {
                // ignored
            } catch (e: ExecutionException) {
                // ignored
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Chooses a capture resolution that fits a 1080 by 1920 cap in the current orientation, builds
     * the preview and the YUV image-capture use cases, binds them to the back camera and wires the
     * on-screen buttons.
     */
    @SuppressLint("RestrictedApi")
    private fun bindPreview(
        cameraProvider: ProcessCameraProvider
    ) {
        // From Android R on, the real display size is read, system bars included. Older versions
        // use the deprecated default-display metrics.
        metrics = DisplayMetrics().also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display?.getRealMetrics(it)
            } else activity.windowManager.defaultDisplay.getMetrics(it)
        }
        Log.d(TAG, "Screen metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")
        // The 4:3 or 16:9 choice is only logged. The use cases below are configured by target
        // resolution instead.
        val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")
        // On R and later this is null when the activity has no display, and the rotation!! in the
        // Preview builder then throws.
        val rotation: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.rotation
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.rotation
        }
        // Set High Resolution for the best Picture
        var expectedResolution = Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
        // The default cap already equals the portrait one, so an orientation that is neither
        // portrait nor landscape is treated as portrait.
        val orientation = activity.resources.configuration.orientation
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                Log.d(TAG, "Orientation = PORTRAIT")
                expectedResolution = Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                Log.d(TAG, "Orientation = LANDSCAPE")
                // Landscape swaps the cap to 1920 wide by 1080 high.
                expectedResolution = Size(MAX_PREVIEW_HEIGHT, MAX_PREVIEW_WIDTH)
            }
        }
        Log.d(TAG, "Verfügbare Kameraauflösungen die in Frage kommen: ")
        // Default Resolution
        var targetResolution = Size(1080, 1080)
        // The back lens, camera id 0 (not CameraSelector's lens-facing constant), is assumed to
        // exist. A null result from the size lookup throws here.
        val availableResolutions = getSupportedPictureSizes(0)!!
        // The first size that fits the cap wins, in the order the stream configuration map returns
        // them. If none fits, the 1080 by 1080 default is kept.
        for (resolution in availableResolutions) {
            Log.d(TAG, resolution.toString())
            val width = resolution.width
            val height = resolution.height
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    // Example for landscape: a reported 1920x1080 passes, since 1920 <= 1920 and
                    // 1080 <= 1080, and is used as is. 4032x3024 is skipped.
                    if (width <= expectedResolution.width && height <= expectedResolution.height) {
                        targetResolution = Size(width, height)
                        Log.d(TAG, "Die bestmögliche Maximal-Auflösung beträgt $targetResolution")
                        break
                    }
                }
                else -> {
                    // Portrait checks the reported size against the swapped cap and then swaps the
                    // result. A reported 1920x1080 passes, since 1920 <= 1920 and 1080 <= 1080,
                    // and becomes a 1080x1920 target.
                    if (width <= expectedResolution.height && height <= expectedResolution.width) {
                        targetResolution = Size(height, width)
                        Log.d(TAG, "Die bestmögliche Maximal-Auflösung beträgt $targetResolution")
                        break
                    }
                }
            }
        }
        // Preview
        val preview = Preview.Builder()
            .setTargetResolution(targetResolution)
            .setTargetRotation(rotation!!)
            .build()
        // Frames go to the PreviewView's surface. The capture use case below uses the same
        // resolution and rotation so captured frames match the preview.
        preview.setSurfaceProvider(mPreviewView.surfaceProvider)

        // ImageCapture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetResolution(targetResolution)
            .setTargetRotation(rotation)
            .setBufferFormat(ImageFormat.YUV_420_888)
            .build()

        // CameraSelector
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // Bind use cases to camera
        camera = cameraProvider.bindToLifecycle(
            lifecycleOwner(context)!!, cameraSelector, preview, imageCapture!!
        )
        // bindToLifecycle above ties both use cases to the lifecycle owner found by walking the
        // context. A null owner throws at its !!.
        cameraControl = camera.cameraControl
        cameraInfo = camera.cameraInfo
        // Greys the capture button, shows the loading panel and resets progress.
        // changeCaptureButton(true) is called again after processing or on a capture error.
        mImgCapture.setOnClickListener {
            changeCaptureButton(false)
            updateProgress(0f)
            takePicture(imageCapture!!)
        }
        // Toggles the torch from its current state.
        mImgFlashlight.setOnClickListener {
            switchLight()
        }
        // Two-stage back: the first press hides the debug overlay image and polygon if they are
        // shown, a later press unbinds the camera and hands over to closePreview.
        mBackButton.setOnClickListener {
            if (mImageView.visibility == View.VISIBLE) {
                mImageView.visibility = View.GONE
                mPolygonView.visibility = View.GONE
            } else {
                // The use cases are released before the subclass closes the preview.
                cameraProvider.unbindAll()
                closePreview()
            }
        }
    }

    // Walks up the ContextWrapper chain until a LifecycleOwner is found
    private fun lifecycleOwner(curContext: Context): LifecycleOwner? {
        var current = curContext
        var maxDepth = 20 // prevents an endless loop
        // Each step unwraps one ContextWrapper. The counter stops the walk after 20 steps, and
        // null is returned if no LifecycleOwner was reached.
        while (maxDepth-- > 0 && current !is LifecycleOwner) {
            current = (current as ContextWrapper).baseContext
        }
        return if (current is LifecycleOwner) {
            current
        } else null
    }

    /**
     * Get list of height and width for each resolution.
     * @param cameraId 0 = back, 1 = front
     */
    private fun getSupportedPictureSizes(cameraId: Int): Array<Size>? {
        // Sizes come from the camera2 CameraManager, independent of the CameraX binding, with the
        // id passed as its string form.
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        var pictureSizes: Array<Size>? = null
        try {
            pictureSizes = getArrayOfPictureSizes(manager, cameraId, pictureSizes)
        } catch (e: CameraAccessException) {
            Log.w(TAG, e)
        } catch (e: IllegalArgumentException) {
            // An unknown camera id lands here, and the other id is tried once.
            Log.w(TAG, e)
            // so try other camera
            val otherCamera = cameraId xor 1
            Log.d(TAG, "getSupportedPictureSizes: Versuche nun eine andere CameraID $cameraId -> $otherCamera")
            // This retry is outside the try, so an exception it throws reaches bindPreview.
            pictureSizes = getArrayOfPictureSizes(manager, otherCamera, pictureSizes)
        }
        return pictureSizes
    }

    private fun getArrayOfPictureSizes(
        manager: CameraManager,
        cameraId: Int,
        pictureSizes: Array<Size>?
    ): Array<Size>? {
        var sizes = pictureSizes
        // Characteristics are looked up by the id's string, for example "0".
        val characteristics = manager.getCameraCharacteristics(cameraId.toString())
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if (map != null) {
            // YUV_420_888 sizes are asked for because the image-capture use case uses that buffer
            // format. Without a configuration map, the passed-in value is returned unchanged.
            sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
        }
        return sizes
    }

    /**
     *  Returns the [androidx.camera.core.AspectRatio] closest to the given size, either 4:3 or 16:9.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // The long side is divided by the short side, so orientation does not matter. Example:
        // 2400x1080 gives about 2.22, which is 0.89 away from 4:3 and 0.44 from 16:9, so 16:9 is
        // chosen.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        // A tie goes to 4:3.
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            AspectRatio.RATIO_4_3
        } else AspectRatio.RATIO_16_9
    }

    /**
     * Start quick Scan and use Text Recognition API on the image
     */
    private fun takePicture(imageCapture: ImageCapture) {
        // The callback runs on the main executor. The frame arrives in memory as an ImageProxy and
        // is not written to a file.
        imageCapture.takePicture(ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // Runs on the main thread, so the snackbar and the first progress step are
                    // shown directly.
                    val success = activity.getString(R.string.finishedCapture)
                    showSnackbar(success, Snackbar.LENGTH_SHORT)
                    // set Process to 0.3 = 30%
                    updateProgress(0.3F)
                    // The ImageProxy is handed over here and closed by extractInformationFromImage
                    // when it finishes.
                    extractInformationFromImage(image)
                }

                override fun onError(useCaseError: ImageCaptureException) {
                    showSnackbar(activity.getString(R.string.captureFailed) + " ${useCaseError.message}")
                    useCaseError.printStackTrace()
                    // No worker thread runs after an error, so the button is restored here
                    // instead.
                    changeCaptureButton(true)
                }
            })
    }

    /**
     * Runs the whole pipeline on a new plain thread, so updateProgress is called from that thread.
     * Only the debug overlays and the result dialog are posted back to the UI thread.
     */
    private fun extractInformationFromImage(image: ImageProxy) {
        Thread {
            val startTime = System.currentTimeMillis()
            Log.d(TAG, "Auflösung des Bildes beträgt: ${image.width}x${image.height}")
            // toBitmap already applies the frame's rotation, so the bitmap is upright.
            var tempBitmap = toBitmap(image)
            Log.d(TAG, "Auflösung des Bitmaps beträgt: ${tempBitmap.width}x${tempBitmap.height}")
            // Stays empty unless OpenCV runs, and is then passed on only to the debug drawing.
            var edgePoints: Map<Int, PointF> = mapOf()
            var isOpenCVFailed = false
            try {
                var finalBitmap: Bitmap
                if (cameraOptions.openCV) {
                    // The OpenCV engine also receives the polygon view. Keys 0 to 3 are read
                    // below, and a missing key throws; the finally block still closes the image
                    // and shows the dialog.
                    edgePoints = cvEngine.getEdgePoints(tempBitmap, mPolygonView)
                    val x1 = edgePoints[0]!!.x
                    val x2 = edgePoints[1]!!.x
                    val x3 = edgePoints[2]!!.x
                    val x4 = edgePoints[3]!!.x
                    val y1 = edgePoints[0]!!.y
                    val y2 = edgePoints[1]!!.y
                    val y3 = edgePoints[2]!!.y
                    val y4 = edgePoints[3]!!.y
                    Log.d(TAG, "Points($x1,$y1)($x2,$y2)($x3,$y3)($x4,$y4)")
                    // Threshold in bitmap pixels. The check below requires the quad to be at least
                    // this wide and tall on each side, and each pair of matching corners to be
                    // within this distance on the shared axis.
                    val similarity = 200F
                    // If we can't find the correct points or the points are nonsense, fall back to the original or cropped bitmap
                    if ((x2 - x1) > similarity
                        && (y3 - y1) > similarity
                        && (x4 - x3) > similarity
                        && (y4 - y2) > similarity
                        && abs(x1 - x3) < similarity
                        && abs(x3 - x1) < similarity // The x coordinates for x1 and x3 are nearly the same
                        && abs(x2 - x4) < similarity
                        && abs(x4 - x2) < similarity // and the same is true for x2 and x4
                        && abs(y1 - y2) < similarity
                        && abs(y2 - y1) < similarity // The y coordinates for y1 and y2 are nearly the same
                        && abs(y3 - y4) < similarity
                        && abs(y4 - y3) < similarity  // and the same is true for y3 and y4
                        && x2 != tempBitmap.width.toFloat() && y3 != tempBitmap.height.toFloat()
                    ) {
                        // Example that passes: corners (100,100), (900,120), (110,1300),
                        // (920,1310) give widths 800 and 810, heights 1200 and 1190, and corner
                        // offsets of 10 to 20 px. The corners are then warped into a flat bitmap.
                        Log.d(TAG, "Scannen des Bitmaps via OpenCV erfolgreich")
                        finalBitmap = cvEngine.getScannedBitmap(
                            tempBitmap, x1, y1, x2, y2, x3, y3, x4, y4
                        )
                    } else {
                        // Fallback path. The flag makes the debug view draw boxes on the fallback
                        // bitmap without the quad's scaling.
                        Log.e(TAG, "Scannen des Bitmaps via OpenCV fehlgeschlagen!")
                        isOpenCVFailed = true
                        // Matches the full-hide branch of hideUIElements, where no rectangle is
                        // shown, so the whole frame is kept. In every other case the frame is
                        // cropped to the rectangle.
                        finalBitmap = if (cameraOptions.hideUI && !cameraOptions.onlyHideButtons) {
                            tempBitmap
                        } else {
                            getCroppedBitmap(tempBitmap)
                        }
                    }
                    // Set progress to 60% when the scan via OpenCV is finished
                    updateProgress(0.6f)
                    // Text recognition runs synchronously on this worker thread, so the next
                    // progress step comes only after it returns.
                    runOcrEngine(finalBitmap, image.imageInfo.rotationDegrees)
                    // If the Text Recognition is finished, set progress to 100%
                    updateProgress(1.0f)
                } else {
                    // Same crop rule as the OpenCV fallback: crop unless the UI is fully hidden.
                    if (!cameraOptions.hideUI || cameraOptions.onlyHideButtons) {
                        tempBitmap = getCroppedBitmap(tempBitmap)
                    }
                    // Set progress to 60% before the text recognition starts
                    updateProgress(0.6f)
                    runOcrEngine(tempBitmap, image.imageInfo.rotationDegrees)
                    // If the Text Recognition is finished, set progress to 100%
                    updateProgress(1.0f)
                    finalBitmap = tempBitmap
                }
                // Create Debug Mode
                if (cameraOptions.debug) {
                    // Debug drawing touches views, so it is posted to the UI thread.
                    if (cameraOptions.openCV) {
                        activity.runOnUiThread {
                            createDebugPoints(
                                tempBitmap,
                                edgePoints,
                                isOpenCVFailed,
                                finalBitmap
                            )
                        }
                    } else {
                        activity.runOnUiThread { createGraphicOverlay(tempBitmap) }
                    }
                }
            } finally {
                // The frame is released on every path, including when an exception is thrown
                // above.
                image.close()
                activity.runOnUiThread {
                    changeCaptureButton(true)
                    // The dialog reads the results that runOcrEngine left in the inherited fields,
                    // and it is shown even if processing failed part-way.
                    generateDialog(startTime)
                }
            }
        }.start()
    }

    /**
     * Runs the text recognition on the bitmap
     */
    private fun runOcrEngine(finalBitmap: Bitmap, imageRotation: Int) {
        // Forwards the bitmap, the frame rotation and the option flags to the inherited overload.
        // An InterruptedException is only printed, and the caller still sets progress to 100%.
        try {
            extractInformationFromImage(
                finalBitmap,
                cameraOptions.option,
                imageRotation,
                cameraOptions.onlyReceiptNumber,
                cameraOptions.onlyOrderNumber,
                cameraOptions.onlyRecipient
            )
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the polygon path with points (point0 = top-left, point1 = top-right, point2 = bottom-left, point3 = bottom-right).
     * Also creates the graphic overlay
     */
    private fun createDebugPoints(
        tempBitmap: Bitmap,
        pointFs: Map<Int, PointF>,
        isOpenCVFailed: Boolean,
        finalBitmap: Bitmap
    ) {
        // Get ratio for original bitmap and graphic overlay
        val xRatio = mPreviewView.width.toFloat() / tempBitmap.width
        // Maps bitmap pixels to preview-view pixels. Example: a 2160-pixel-wide bitmap in a
        // 1080-pixel-wide preview gives xRatio 0.5.
        val yRatio = mPreviewView.height.toFloat() / tempBitmap.height
        Log.d(TAG, "xRatio = $xRatio, yRatio = $yRatio")
        // get coordinates for the each point and scale it
        val x1 = pointFs[0]!!.x * xRatio
        val x2 = pointFs[1]!!.x * xRatio
        val x3 = pointFs[2]!!.x * xRatio
        val x4 = pointFs[3]!!.x * xRatio
        val y1 = pointFs[0]!!.y * yRatio
        val y2 = pointFs[1]!!.y * yRatio
        val y3 = pointFs[2]!!.y * yRatio
        val y4 = pointFs[3]!!.y * yRatio
        Log.d(
            TAG,
            "Polygon Points($x1,$y1)($x2,$y2)($x3,$y3)($x4,$y4)"
        )
        // set the points for the polygon path
        val pointList = mapOf(
            0 to PointF(x1, y1),
            1 to PointF(x2, y2),
            2 to PointF(x3, y3),
            3 to PointF(x4, y4)
        )
        // The polygon gets view coordinates, so it lines up with the preview beneath it.
        mPolygonView.setPoints(pointList)
        mPolygonView.visibility = View.VISIBLE
        // Resize PolygonView to fit PreviewView Size
        val layoutParams = FrameLayout.LayoutParams(
            mPreviewView.width,
            mPreviewView.height
        )
        // The polygon view is centered with the preview's exact size, so both share one coordinate
        // space.
        layoutParams.gravity = Gravity.CENTER
        mPolygonView.layoutParams = layoutParams
        // Create the graphic overlay for the text and barcodes
        // When use OpenCV and create a Perspective Transformation via OpenCV
        // is successfully the xRatio and yRatio must be created for the rectangle
        if (isOpenCVFailed) {
            // If our extraction via OpenCV fails, we have to create a overlay without xRatio and yRatio
            createGraphicOverlay(finalBitmap)
        } else {
            // If the extraction via OpenCV is successfully, we have to create xRatio and yRatio for the final Bitmap and pass it to the overlay
            val xxRatio = (x2 - x1) / finalBitmap.width
            // Scales recognised boxes from the warped bitmap onto the quad's top edge and left
            // side. Example: scaled x1 100 and x2 900 with a 1600-pixel-wide warped bitmap give
            // xxRatio 0.5.
            val yyRatio = (y3 - y1) / finalBitmap.height
            Log.d(
                TAG,
                "GraphicOverlay: isOpenCVFailed = $isOpenCVFailed xxRatio = $xxRatio, yyRatio = $yyRatio"
            )
            // The boxes are drawn onto the original bitmap, shifted by the quad's scaled top-left
            // corner.
            createGraphicOverlay(tempBitmap, PointF(x1, y1), xxRatio, yyRatio)
        }
    }

    /**
     * Draws the rectangles of the detected blocks onto the bitmap and shows it in the image view
     */
    private fun createGraphicOverlay(
        finalBitmap: Bitmap, point: PointF = PointF(0F, 0F),
        xRatio: Float = 1.0f, yRatio: Float = 1.0f
    ) {
        // The canvas draws straight into the passed bitmap, and that same bitmap is shown below.
        val canvas = Canvas(finalBitmap)
        // Create text rectangle
        if (textBlocks.isNotEmpty()) {
            // Layers are drawn in this order, so later colours cover earlier ones where boxes
            // overlap.
            generateOverlay(textBlocks, Color.GREEN, xRatio, yRatio, canvas, point)
        }
        // Create barcode rectangle
        if (barcodeBlocks.isNotEmpty()) {
            generateOverlay(barcodeBlocks, Color.BLACK, xRatio, yRatio, canvas, point)
        }
        // Create sender address rectangle
        if (coordinateSenderBlocks.isNotEmpty()) {
            generateOverlay(coordinateSenderBlocks, Color.CYAN, xRatio, yRatio, canvas, point)
        }
        // Create recipient address rectangle
        if (coordinateRecipientBlocks.isNotEmpty()) {
            generateOverlay(coordinateRecipientBlocks, Color.MAGENTA, xRatio, yRatio, canvas, point)
        }
        // Create sender model rectangle
        if (senderBlock.text.isNotEmpty()) {
            // The model blocks are single blocks, drawn only when their text is not empty.
            generateOverlay(senderBlock, Color.RED, xRatio, yRatio, canvas, point)
        }
        // Create recipient model rectangle
        if (recipientBlock.text.isNotEmpty()) {
            generateOverlay(recipientBlock, Color.BLUE, xRatio, yRatio, canvas, point)
        }
        // Create delivery model rectangle
        if (deliveryServiceBlock.text.isNotEmpty()) {
            generateOverlay(deliveryServiceBlock, Color.YELLOW, xRatio, yRatio, canvas, point)
        }
        // The image view now covers the preview, and the back button hides it again.
        mImageView.visibility = View.VISIBLE
        mImageView.setImageBitmap(finalBitmap)
        // CENTER_INSIDE shows the whole bitmap without cropping.
        mImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    private fun getCroppedBitmap(tempBitmap: Bitmap): Bitmap {
        // Set offset for the image
        val offset = Rect(mRectangle.left, mRectangle.top, mRectangle.right, mRectangle.bottom)
        // The rectangle's bounds in its parent's coordinates are passed together with the preview
        // view's size to cropImage.
        return cropImage(tempBitmap, Size(mPreviewView.width, mPreviewView.height), offset)
    }

    /**
     * Convert supported formats to Bitmap to work with the OpenCV and Text Recognition API
     */
    private fun toBitmap(imageProxy: ImageProxy): Bitmap {
        // Builds a byte array from plane 0 followed directly by plane 2 and hands it to YuvImage
        // as NV21, then goes through a JPEG round trip to get a Bitmap.
        val yBuffer: ByteBuffer = imageProxy.planes[0].buffer
        val vBuffer: ByteBuffer = imageProxy.planes[2].buffer
        val ySize = yBuffer.remaining()
        val vSize = vBuffer.remaining()
        // Sized to hold both planes' remaining bytes back to back.
        val nv21 = ByteArray(ySize + vSize)
        // The bulk gets copy the bytes and advance each buffer's position.
        yBuffer[nv21, 0, ySize]
        vBuffer[nv21, ySize, vSize]
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, imageProxy.width, imageProxy.height, null)
        val out = ByteArrayOutputStream()
        // JPEG quality 50 keeps the encode and decode fast, at the cost of detail for OCR.
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 50, out)
        val imageBytes: ByteArray = out.toByteArray()
        var bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // A rotation of 0 skips the extra copy. At 90, a 1920x1080 frame becomes a 1080x1920
        // bitmap.
        imageProxy.imageInfo.rotationDegrees.takeIf { it != 0 }?.let {
            val matrix = Matrix()
            matrix.postRotate(it.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        }
        return bitmap
    }

    /**
     * Draws each rectangle on the overlay canvas
     */
    private fun generateOverlay(
        textBlocks: List<Text.TextBlock>,
        color: Int,
        xRatio: Float = 1.0f,
        yRatio: Float = 1.0f,
        canvas: Canvas,
        pointF: PointF
    ) {
        // List form: each block is drawn with the same colour, ratios and offset.
        for (block in textBlocks) {
            generateOverlay(block, color, xRatio, yRatio, canvas, pointF)
        }
    }

    /**
     * Draws the rectangle on the overlay canvas
     */
    private fun generateOverlay(
        block: Text.TextBlock,
        color: Int,
        xRatio: Float = 1.0f,
        yRatio: Float = 1.0f,
        canvas: Canvas,
        pointF: PointF
    ) {
        // A new stroke-only paint per block, 4 px wide.
        val rectPaint = Paint()
        rectPaint.color = color
        rectPaint.style = Paint.Style.STROKE
        rectPaint.strokeWidth = 4.0f
        // Multiply elements of boundingBox rectangle with ratio
        scale(RectF(block.boundingBox), xRatio, yRatio).apply {
            // The offset is applied after scaling, so it is not itself scaled.
            offset(pointF.x, pointF.y)
            canvas.drawRect(this, rectPaint)
        }
    }

    /**
     * Changes the passed RectF in place and returns it. A ratio of exactly 1.0 leaves that axis
     * untouched. Example: left 40 and right 140 at 0.5 become 20 and 70, and an offset of 100 then
     * gives 120 and 170.
     */
    private fun scale(rectF: RectF, xRatio: Float, yRatio: Float): RectF {
        if (xRatio != 1.0f) {
            rectF.left *= xRatio
            rectF.right *= xRatio
        }
        if (yRatio != 1.0f) {
            rectF.top *= yRatio
            rectF.bottom *= yRatio
        }
        return rectF
    }

    /**
     * Runs on the UI thread after processing. It builds one editable block per extracted entry,
     * falls back to raw lines, adds paging buttons and a barcode and delivery-service summary, and
     * shows either a no-entries dialog or the take-over dialog.
     */
    private fun generateDialog(startTime: Long) {
        // The item index is the field code. createInformationBlockLayout preselects by it and the
        // take-over handler maps it back, with index 0 meaning no field.
        val items = if (cameraOptions.onlyName) {
            mutableListOf("Nichts", "Name")
        } else if (cameraOptions.onlyReceiptNumber || cameraOptions.onlyOrderNumber) {
            mutableListOf("Nichts", "LS", "BN")
        } else {
            mutableListOf("Nichts", "Name", "Org.", "Straße", "PLZ.", "Ort", "Land", "Tel.")
        }
        // One adapter is shared by every spinner in the dialog.
        val myArrayAdapter = ArrayAdapter<String>(context, R.layout.spinner_item, items)
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        val informationBlockLayoutList = mutableListOf<LinearLayout>()
        var isScanParseSuccess = false
        // Create Layout view for each ExtractedInformation (contains Sender, Recipient or additional Information))
        for ((i, extractedInfo) in extractedInformation.withIndex()) {
            // Each block is a vertical layout of rows, with an optional role text at the end.
            val informationBlockLayout = createInformationBlockLayout(extractedInfo, myArrayAdapter)
            // Blocks with no child views are dropped. This covers filtered-out senders and entries
            // with no fields. Each kept block carries its entry's index for the take over.
            if (informationBlockLayout.childCount != 0) {
                isScanParseSuccess = true
                informationBlockLayout.tag = i
                informationBlockLayoutList.add(informationBlockLayout)
            }
        }
        // If no entrys are found, create a Raw Data output
        if (informationBlockLayoutList.isEmpty()) {
            Log.d(TAG, "generateDialog: Fehlgeschlagener Scan")
            // The raw block holds one row per raw OCR line, preset to index 0, and gets no tag. If
            // there are no raw lines either, the list stays empty.
            val informationBlockLayout = generateRawOutput(myArrayAdapter)
            if (informationBlockLayout.childCount != 0) {
                informationBlockLayoutList.add(informationBlockLayout)
            }
        }

        // The click handlers below share this variable and update it, so it always names the block
        // currently shown.
        var currentInformationBlockPosition = 0
        // If the option OnlyName is selected, each name line gets a clear button that removes the line
        if (cameraOptions.onlyName) {
            for (informationBlockLayout in informationBlockLayoutList) {
                for (view in informationBlockLayout.children) {
                    if (view !is TextView) {
                        // Relies on getNameLayout putting the clear ImageButton at child 0.
                        // TextViews are the role texts, which have no button.
                        val clearButton = (view as LinearLayout).getChildAt(0) as ImageButton
                        clearButton.setOnClickListener {
                            Log.d(TAG, "RemoveIcon: Lösche Namen!")
                            // The row is removed from whichever block is current when the button
                            // is pressed.
                            informationBlockLayoutList[currentInformationBlockPosition].removeView(
                                view
                            )
                        }
                    }
                }
            }
        }
        // If the blocks of text isn't empty, display always the first block
        if (informationBlockLayoutList.isNotEmpty()) {
            // The current block sits at index 0 of mainLayout. Paging swaps the view at the same
            // index, so the buttons and summary stay below it.
            mainLayout.addView(informationBlockLayoutList[currentInformationBlockPosition])
            val backButton = Button(context)
            val clearButton = Button(context)
            val nextButton = Button(context)
            // Add view
            backButton.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            backButton.text = activity.getString(R.string.back_button)
            // Starts on the first block, so there is nothing to go back to.
            backButton.isEnabled = false
            backButton.setOnClickListener {
                val index = mainLayout.indexOfChild(informationBlockLayoutList[currentInformationBlockPosition])
                mainLayout.removeViewAt(index)
                currentInformationBlockPosition--
                mainLayout.addView(informationBlockLayoutList[currentInformationBlockPosition], index)
                updateButtons(backButton, informationBlockLayoutList, currentInformationBlockPosition, nextButton)
            }
            clearButton.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            clearButton.text = activity.getString(R.string.delete_button)
            clearButton.setOnClickListener {
                Log.d(TAG, "RemoveButton: Lösche alle Einträge, gehe wenn möglich zurück!")
                val index = mainLayout.indexOfChild(informationBlockLayoutList[currentInformationBlockPosition])
                // The first block is never removed from the list, only emptied. A later block is
                // removed, and the dialog steps back one.
                if (currentInformationBlockPosition != 0) {
                    informationBlockLayoutList.removeAt(currentInformationBlockPosition)
                } else {
                    informationBlockLayoutList[currentInformationBlockPosition].removeAllViews()
                }
                if (currentInformationBlockPosition != 0) {
                    mainLayout.removeViewAt(index)
                    currentInformationBlockPosition--
                    mainLayout.addView(
                        informationBlockLayoutList[currentInformationBlockPosition], index
                    )
                    updateButtons(backButton, informationBlockLayoutList, currentInformationBlockPosition, nextButton)
                }
            }
            nextButton.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            nextButton.text = activity.getString(R.string.next_button)
            // Enabled only when there is a block after the current one.
            nextButton.isEnabled = informationBlockLayoutList.size - 1 > currentInformationBlockPosition
            nextButton.setOnClickListener {
                val index = mainLayout.indexOfChild(informationBlockLayoutList[currentInformationBlockPosition])
                mainLayout.removeViewAt(index)
                currentInformationBlockPosition++
                mainLayout.addView(
                    informationBlockLayoutList[currentInformationBlockPosition],
                    index
                )
                updateButtons(backButton, informationBlockLayoutList, currentInformationBlockPosition, nextButton)
            }
            val horizontalLayout = LinearLayout(context)
            horizontalLayout.orientation = LinearLayout.HORIZONTAL
            horizontalLayout.addView(backButton)
            horizontalLayout.addView(clearButton)
            horizontalLayout.addView(nextButton)
            // The button row is added only when more than one block exists at build time. With a
            // single block it, including the clear-all button, is not shown.
            if (backButton.isEnabled || nextButton.isEnabled) {
                mainLayout.addView(horizontalLayout)
            }
        }
        val message = StringBuilder()
        // Formats the percentage with no fraction digits.
        val numberFormat = DecimalFormat("###")
        if (finalDeliveryService.deliveryService.isNotBlank()) {
            val service = activity.getString(
                R.string.getDeliveryService,
                numberFormat.format(finalDeliveryService.percent),
                finalDeliveryService.deliveryService
            )
            message.append(service)
        }
        if (extractedBarcodes.size > 0) {
            val format = activity.getString(R.string.barcodes_detected)
            message.append(format)
        }
        // With the barcode-only option, found barcodes count as a successful scan
        if (extractedBarcodes.size > 0 && cameraOptions.option == OcrEngine.Algorithm.BarcodeOnly) {
            // A barcode-only scan counts as successful when barcodes were found, even with no
            // address block.
            isScanParseSuccess = true
        }
        for (barcode in extractedBarcodes) {
            val format = activity.getString(R.string.barcode, barcode)
            message.append(format)
            Log.d(TAG, "Barcode: $barcode")
        }
        // The summary is hidden in name-only mode.
        if (message.isNotBlank() && !cameraOptions.onlyName) {
            Log.d(TAG, "Message: $message")
            val textView = TextView(context, null, 0, R.style.AppTheme)
            textView.text = message
            mainLayout.addView(textView)
        }
        // Wrapping in a ScrollView keeps long results reachable in the dialog.
        val dialogView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(mainLayout)
        }
        val alertDialogBuilder = AlertDialog.Builder(context)
        // Create Alert Dialog
        var title: String
        // The first matching rule sets the title, so receipt and order together outrank either
        // alone, and the name rules apply only when neither number option is set.
        if (cameraOptions.onlyReceiptNumber && cameraOptions.onlyOrderNumber) {
            title = activity.getString(R.string.receiptAndOrderNumber)
        } else if (cameraOptions.onlyReceiptNumber) {
            title = activity.getString(R.string.receiptNumber)
        } else if (cameraOptions.onlyOrderNumber) {
            title = activity.getString(R.string.orderNumber)
        } else if (cameraOptions.onlyName && cameraOptions.onlyRecipient) {
            title = activity.getString(R.string.recipientNames)
        } else if (cameraOptions.onlyName) {
            title = activity.getString(R.string.names)
        } else {
            title = activity.getString(R.string.address)
        }
        // Time from the worker thread's start to the dialog, shown in debug mode and logged
        // otherwise.
        val msg = "benötigte Zeit: ${System.currentTimeMillis() - startTime} ms"
        if (cameraOptions.debug) {
            showSnackbar(msg)
        } else {
            Log.d(TAG, msg)
        }
        // Reached only when there are no parsed blocks, no raw lines and no barcode-only success.
        // This dialog offers just OK, which clears the extraction and resets progress.
        if (informationBlockLayoutList.isEmpty() && !isScanParseSuccess) {
            title = activity.getString(R.string.noEntrys)
            alertDialogBuilder
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    showSnackbar(activity.getString(R.string.makeNewPicture))
                    clearExtraction()
                    updateProgress(0f)
                }
        } else {
            // A barcode-only success with no blocks still gets this dialog, showing only the
            // summary.
            createSuccessDialog(
                alertDialogBuilder,
                title,
                "\n",
                isScanParseSuccess,
                dialogView,
                informationBlockLayoutList,
                extractedInformation
            )
        }
        // The builder is shown in both cases.
        alertDialogBuilder.show()
    }

    /**
     * Builds one editable block for an extracted entry. An empty layout tells generateDialog to
     * drop the entry.
     */
    private fun createInformationBlockLayout(
        information: ExtractedInformation, myArrayAdapter: ArrayAdapter<String>
    ): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val message = StringBuilder()
        Log.d(TAG, "Verarbeite nun diese Informationen $information")
        val entity = information.extractedEntities
        // If the option, that get only the recipient is selected, filter the sender from the output
        when {
            // isSender is tested first, so an entry flagged as both sender and recipient is
            // treated as sender.
            information.isSender -> {
                if (cameraOptions.onlyRecipient) {
                    Log.d(TAG, "Filtere Sender heraus")
                    // In recipient-only mode, senders yield an empty layout, which generateDialog
                    // drops.
                    return layout
                }
                val isSender = activity.getString(R.string.isSender)
                message.append(isSender)
            }
            information.isRecipient -> {
                val isRecipient = activity.getString(R.string.isRecipient)
                message.append(isRecipient)
            }
        }
        // If the option ist selected, that only name detected, then only display the name
        if (cameraOptions.onlyName) {
            // Name-only rows use the clear-button layout, not a spinner.
            if (entity.name.isNotBlank()) {
                layout.addView(getNameLayout(entity.name))
            }
            // If the option is selected, that only get receipt number, then don't display the name, city or other address informations
        } else if (cameraOptions.onlyReceiptNumber || cameraOptions.onlyOrderNumber) {
            // Spinner indices 1 and 2 match the two-number item list built in generateDialog.
            if (entity.deliveryNoteNumber.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.deliveryNoteNumber, 1))
            }
            if (entity.orderNumber.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.orderNumber, 2))
            }
        } else {
            // If the option "All" is selected, we need to set the correct position for a user friendly experience
            if (entity.name.isNotBlank()) {
                // Indices 1 to 7 match the full item list, so each row opens on its own field.
                layout.addView(getLineLayout(myArrayAdapter, entity.name, 1))
            }
            if (entity.organization.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.organization, 2))
            }
            if (entity.street.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.street, 3))
            }
            if (entity.postcode.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.postcode, 4))
            }
            if (entity.location.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.location, 5))
            }
            if (entity.country.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.country, 6))
            }
            if (entity.phone.isNotBlank()) {
                layout.addView(getLineLayout(myArrayAdapter, entity.phone, 7))
            }
            // The role text is added after the field rows and only in this branch. A sender or
            // recipient entry with no fields therefore still keeps a block, holding just this
            // text.
            if (message.isNotBlank()) {
                Log.d(TAG, "Message: $message")
                val textView = TextView(context, null, 0, R.style.AppTheme)
                textView.text = message
                layout.addView(textView)
            }
        }
        return layout
    }

    /**
     * Updates the back and next button
     */
    private fun updateButtons(
        backButton: Button,
        informationBlockLayoutList: MutableList<LinearLayout>,
        currentInformationBlockPosition: Int,
        nextButton: Button
    ) {
        // Back is enabled on any position but the first, and next whenever a later block exists.
        backButton.isEnabled = currentInformationBlockPosition != 0
        nextButton.isEnabled = informationBlockLayoutList.size - 1 > currentInformationBlockPosition
    }

    /**
     * Generates the Raw Data Output
     */
    private fun generateRawOutput(
        myArrayAdapter: ArrayAdapter<String>
    ): LinearLayout {
        // One row per raw OCR line, in order. Name-only mode uses clear-button rows, all others
        // use spinner rows preset to index 0, which maps to no field.
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        for (line in rawScanResult) {
            if (cameraOptions.onlyName) {
                layout.addView(getNameLayout(line))
            } else {
                layout.addView(getLineLayout(myArrayAdapter, line, 0))
            }
        }
        Log.d(TAG, "RawScanResult: ${rawScanResult.joinToString()}")
        return layout
    }

    /**
     * Adds the take-over and discard buttons and the content view to the builder. Take over reads
     * the user's edits back out of the block views into new entries.
     */
    private fun createSuccessDialog(
        alertDialogBuilder: AlertDialog.Builder, title: String, separator: String,
        isScanParseSuccess: Boolean, dialogView: ScrollView,
        informationBlockLayoutList: MutableList<LinearLayout>,
        extractedInformation: ArrayList<ExtractedInformation>
    ) {
        alertDialogBuilder
            .setTitle(title)
            .setCancelable(false)
            .setPositiveButton(R.string.takeover) { _: DialogInterface, _: Int ->
                val convertedInfo = arrayListOf<ExtractedInformation>()
                // Every block in the list is read, not just the one shown, including blocks
                // emptied by clear-all.
                for (informationBlockLayout in informationBlockLayoutList) {
                    val entity = Entities()
                    var isSender = false
                    var isRecipient = false
                    for (view in informationBlockLayout.children) {
                        // Role TextViews are skipped. Only row layouts carry edits.
                        if (view !is TextView) {
                            // If only name parameter is set
                            if (cameraOptions.onlyName) {
                                // Name-only rows keep the EditText at child 1, after the clear
                                // button.
                                entity.name =
                                    ((view as LinearLayout).getChildAt(1) as EditText).text.toString()
                            } else {
                                val layout = view as LinearLayout
                                // Relies on getLineLayout's child order: spinner at 0, EditText at
                                // 1.
                                val spinnerLevel = layout.getChildAt(0) as Spinner
                                val correctionEditText = layout.getChildAt(1) as EditText
                                if (cameraOptions.onlyReceiptNumber || cameraOptions.onlyOrderNumber) {
                                    // Index 0 and any other index match no branch, so such rows
                                    // are not taken over.
                                    if (spinnerLevel.selectedItemPosition == 1) {
                                        entity.deliveryNoteNumber = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 2) {
                                        entity.orderNumber = correctionEditText.text.toString()
                                    }
                                } else {
                                    // If two rows pick the same field, the later row's text
                                    // overwrites the earlier one.
                                    if (spinnerLevel.selectedItemPosition == 1) {
                                        entity.name = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 2) {
                                        entity.organization = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 3) {
                                        entity.street = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 4) {
                                        entity.postcode = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 5) {
                                        entity.location = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 6) {
                                        entity.country = correctionEditText.text.toString()
                                    }
                                    if (spinnerLevel.selectedItemPosition == 7) {
                                        entity.phone = correctionEditText.text.toString()
                                    }
                                }
                            }
                        }
                    }
                    // Empty entries, e.g. cleared ones, are not converted
                    if (entity != Entities()) {
                        // Recipient-only mode marks every kept entry as a recipient, because
                        // senders were filtered out when the blocks were built.
                        if (!cameraOptions.onlyRecipient) {
                            val listSize = extractedInformation.size - 1
                            // The block's tag is the index of the extracted entry it was built
                            // from, as dropped and cleared blocks shift the list. The raw-output
                            // block has no tag and so no role.
                            val i = informationBlockLayout.tag as Int? ?: -1
                            // Guards against an untagged raw block, which reads as -1, and any
                            // index outside the list. Those entries keep both roles false.
                            if (i in 0..listSize) {
                                isSender = extractedInformation[i].isSender
                                isRecipient = extractedInformation[i].isRecipient
                            }
                        } else {
                            isRecipient = true
                        }
                        val extractedInfo = ExtractedInformation(entity, isSender, isRecipient)
                        convertedInfo.add(extractedInfo)
                    }
                }
                // The separator is used only to join the log output.
                Log.d(TAG, activity.getString(R.string.takeoverfinished))
                Log.d(TAG, convertedInfo.joinToString(separator))
                // Barcodes, delivery service and raw lines are copied from the engine unchanged.
                // Only the address entries reflect the user's edits.
                ocrResult = OcrResult(
                    convertedInfo,
                    ArrayList(extractedBarcodes),
                    finalDeliveryService,
                    ArrayList(rawScanResult),
                    isScanParseSuccess
                )
                // ocrResult is set before finishScan runs, and the extraction is cleared only
                // after finishScan returns.
                finishScan()
                clearExtraction()
            }
            .setNegativeButton(R.string.discard) { _: DialogInterface, _: Int ->
                showSnackbar(activity.getString(R.string.makeNewPicture))
                // Discarding keeps ocrResult as it was and only clears the extraction.
                clearExtraction()
                // Reset progress bar
                updateProgress(0f)
            }
            .setView(dialogView)
    }

    /**
     * Generates an dynamic layout item
     */
    private fun getLineLayout(
        myArrayAdapter: ArrayAdapter<String>, entity: String, position: Int
    ): LinearLayout {
        // Row layout: the spinner at child 0 and the EditText at child 1. The take-over handler
        // reads the row by these positions.
        val mSpinner = Spinner(context)
        mSpinner.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mSpinner.adapter = myArrayAdapter
        // Preselects the field for this line, using the item list's indices.
        mSpinner.setSelection(position)
        val correction = EditText(context)
        correction.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        correction.setText(entity)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.addView(mSpinner)
        layout.addView(correction)
        return layout
    }

    /**
     * Name row: the clear ImageButton at child 0 and the EditText at child 1. generateDialog wires
     * the button and the take-over handler reads the text by these positions.
     */
    private fun getNameLayout(entity: String): LinearLayout {
        // ClearButton
        val clearButton = ImageButton(context)
        clearButton.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The button is shown through its background drawable, with no image source set.
        clearButton.setBackgroundResource(R.drawable.baseline_close_36)
        // CorrectionText
        val correction = EditText(context)
        correction.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        correction.setText(entity)
        // Horizontal Layout
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.addView(clearButton)
        layout.addView(correction)
        return layout
    }

    /**
     * true restores the button: enabled, filter removed, loading panel hidden. false tints the
     * background grey and shows the loading panel, and leaves isEnabled untouched.
     */
    private fun changeCaptureButton(status: Boolean) {
        if (status) {
            mImgCapture.isEnabled = true
            mImgCapture.background.colorFilter = null
            binding.loadingPanel.visibility = View.GONE
        } else {
            val porterDuffColorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
            // MULTIPLY with grey darkens the button's existing colours.
            mImgCapture.background.colorFilter = porterDuffColorFilter
            binding.loadingPanel.visibility = View.VISIBLE
        }
    }

    /**
     * Anchored to the preview view and also logged. Defaults to the long duration.
     */
    private fun showSnackbar(message: String, time: Int = Snackbar.LENGTH_LONG) {
        Log.d(TAG, message)
        val snackbar = Snackbar.make(mPreviewView, message, time)
        snackbar.show()
    }

    /**
     * Changes the current options in place without calling updateUI. It affects the next capture's
     * OCR call and the dialog.
     */
    fun setSwitchReceiptNumber(switchReceiptNumber: Boolean) {
        this.cameraOptions.onlyReceiptNumber = switchReceiptNumber
    }

    /**
     * Captures without greying the button or resetting progress. It does nothing before the camera
     * is bound.
     */
    fun makePicture() {
        val localImageCapture = imageCapture
        if (localImageCapture != null) takePicture(localImageCapture)
    }

    /**
     * Does nothing before binding or on a camera without a flash unit.
     */
    fun setLight(value: Boolean) {
        val curCameraInfo = cameraInfo
        if (curCameraInfo != null) {
            if (curCameraInfo.hasFlashUnit()) {
                cameraControl.enableTorch(value)
            }
        }
    }

    fun switchLight() {
        val curCameraInfo = cameraInfo
        if (curCameraInfo != null) {
            if (curCameraInfo.hasFlashUnit()) {
                // Reads the torch LiveData's current value. Before a value is set it is null, and
                // nothing happens.
                val currentTorchState = curCameraInfo.torchState.value
                if (currentTorchState != null) {
                    // Turns the torch on only when it is OFF, and off for any other state.
                    cameraControl.enableTorch(currentTorchState == TorchState.OFF)
                }
            }
        }
    }

    /**
     * Hands the selected barcode formats to the inherited supportedBarcodes field, which the OCR
     * engine base class uses.
     */
    private fun setBarcodeList(checkBoxBarcodeList: IntArray) {
        supportedBarcodes = checkBoxBarcodeList
    }

    /**
     * Replaces the options and reapplies orientation, visibility, OCR pattern and barcodes.
     * updateUI writes to the lateinit views, so startCamera must have run first.
     */
    fun setOptions(cameraOptions: CameraOptions) {
        this.cameraOptions = cameraOptions
        updateUI()
    }

    /**
     * Called after the camera is unbound, when back is pressed with no debug image showing.
     */
    abstract fun closePreview()

    /**
     * Called on take over, once ocrResult holds the user's edited entries.
     */
    abstract fun finishScan()

    /**
     * Receives 0 on reset, 0.3 after capture, 0.6 before recognition and 1.0 after it. The last
     * two come from the worker thread.
     */
    abstract fun updateProgress(progress: Float)

    companion object {
        private const val TAG = "CameraEngine"

        /** 4:3 aspect ratio */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0

        /** 16:9 aspect ratio */
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        // Capture cap of 1080 by 1920 in portrait, swapped for landscape in bindPreview.
        private const val MAX_PREVIEW_WIDTH = 1080
        private const val MAX_PREVIEW_HEIGHT = 1920
    }
}
