/*
 * Inflates layout activity_camera without a parent and holds its root FrameLayout plus nine child
 * views as typed, read-only references, so callers never look views up by id themselves. The
 * constructor is private, so inflate is the only way to get an instance, and every view is looked
 * up exactly once, at that call.
 */
package de.telvedex.cameralibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.camera.view.PreviewView
import de.telvedex.cameralibrary.R
import de.telvedex.cameralibrary.view.PolygonView

/**
 * View binding for layout activity_camera, written by hand over the layout's ids, as the view
 * binding generator would write it.
 */
class ActivityCameraBinding private constructor(
    val root: FrameLayout,
    val imgCapture: ImageButton,
    val imgFlashlight: ImageButton,
    val viewFinder: PreviewView,
    val backButton: ImageButton,
    val rectangle: View,
    val cameraBottomView: View,
    val polygonView: PolygonView,
    val imageView: ImageView,
    val loadingPanel: View
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityCameraBinding {
            // A null parent with attachToRoot false returns the layout's own root view,
            // unattached; the cast throws if that root is not a FrameLayout, and the caller must
            // add root to a window or parent itself.
            val root = inflater.inflate(R.layout.activity_camera, null, false) as FrameLayout
            // requireViewById throws for a missing id, so a layout lacking any of these nine views
            // fails here at inflation instead of later at first use.
            return ActivityCameraBinding(
                root,
                root.requireViewById(R.id.imgCapture),
                root.requireViewById(R.id.imgFlashlight),
                root.requireViewById(R.id.viewFinder),
                root.requireViewById(R.id.backButton),
                root.requireViewById(R.id.rectangle),
                root.requireViewById(R.id.cameraBottomView),
                root.requireViewById(R.id.polygonView),
                root.requireViewById(R.id.imageView),
                root.requireViewById(R.id.loadingPanel)
            )
        }
    }
}
