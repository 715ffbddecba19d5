/*
 * Stand-in for CameraX's camera classes (androidx.camera.core): no camera device exists here, so
 * the stand-in camera has a torch whose state follows enableTorch, a back lens only, and use cases
 * that only know whether they are bound. Only the members that the library calls.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

/** The camera that a provider binds: its control and its information share the torch state. */
class Camera internal constructor() {
    private val torchState = MutableLiveData<Int>().apply { value = TorchState.OFF }
    val cameraControl = CameraControl(torchState)
    val cameraInfo = CameraInfo(torchState)
}

class CameraControl internal constructor(private val torchState: MutableLiveData<Int>) {
    fun enableTorch(torch: Boolean) {
        torchState.value = if (torch) TorchState.ON else TorchState.OFF
    }
}

class CameraInfo internal constructor(val torchState: LiveData<Int>) {
    /** The stand-in camera has a flash unit. */
    fun hasFlashUnit(): Boolean = true
}

/** Selects the lens; the stand-in has the back lens only. */
class CameraSelector private constructor() {
    class Builder {
        fun requireLensFacing(lensFacing: Int) = this

        fun build() = CameraSelector()
    }

    companion object {
        /** 0 = back, as the library's camera ids count. */
        const val LENS_FACING_BACK = 0
    }
}

abstract class UseCase {
    internal var bound = false
}

/** Shows what the camera sees on its surface provider once it is bound. */
class Preview private constructor() : UseCase() {
    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider) {
        this.surfaceProvider = surfaceProvider
    }

    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this

        fun setTargetRotation(rotation: Int) = this

        fun build() = Preview()
    }
}
