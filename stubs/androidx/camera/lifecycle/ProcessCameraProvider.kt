/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): one provider and one
 * stand-in camera per application; binds use cases to the camera until unbindAll or until the
 * lifecycle owner is destroyed. A bound preview gets the picture the camera sees.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.cameraFrame
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.WeakHashMap

class ProcessCameraProvider private constructor() {
    private val camera = Camera()
    private val boundUseCases = mutableListOf<UseCase>()

    /**
     * cameraSelector is ignored here, unlike CameraX, which picks the camera by it and throws if
     * none matches.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        for (useCase in useCases) {
            useCase.bound = true
            boundUseCases.add(useCase)
            if (useCase is Preview) cameraFrame()?.let { useCase.surfaceProvider?.onFrame(it) }
        }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        return camera
    }

    fun unbindAll() {
        boundUseCases.forEach { it.bound = false }
        boundUseCases.clear()
    }

    companion object {
        private val providers = WeakHashMap<Context, ProcessCameraProvider>()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(providers.getOrPut(context.applicationContext) { ProcessCameraProvider() })
    }
}
