package de.telvedex.cameralibrary

import android.graphics.YuvImage
import org.robolectric.annotation.Implements

/**
 * Robolectric 4.18.1 has no shadow for YuvImage, so its native methods are no-ops
 * (compressToJpeg returns false) even in GraphicsMode.NATIVE. libandroid_runtime does register
 * YuvImage's JNI methods, so a shadow that just says "call the natives" enables it.
 */
@Implements(value = YuvImage::class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
class ShadowYuvImageNative
