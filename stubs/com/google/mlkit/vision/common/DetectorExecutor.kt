// Not an ML Kit class: the worker threads the ML Kit stand-ins (barcode scanner, text recognizer)
// run their detection on, as ML Kit runs its detectors off the main thread.
package com.google.mlkit.vision.common

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Shared pool of daemon threads, so pending detections never keep the JVM alive. */
internal val detectorExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "mlkit-stand-in").apply { isDaemon = true }
}
