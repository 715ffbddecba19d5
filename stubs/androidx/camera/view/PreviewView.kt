/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view): a view that shows, scaled to fill it,
 * the picture that the stand-in camera delivers to its surface provider.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val frameView = ImageView(context).also {
        it.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    /**
     * Setting this changes nothing here, unlike CameraX's PreviewView.
     */
    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.COMPATIBLE
    val surfaceProvider = Preview.SurfaceProvider { frameView.setImageBitmap(it) }

    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { COMPATIBLE }
}
