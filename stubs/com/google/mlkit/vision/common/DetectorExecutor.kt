// Not an ML Kit class: the worker threads the ML Kit stand-ins (barcode scanner, text recognizer)
// run their detection on, as ML Kit runs its detectors off the main thread, and the closing that
// both clients share.
package com.google.mlkit.vision.common

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Shared pool of daemon threads, so pending detections never keep the JVM alive. */
internal val detectorExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "mlkit-stand-in").apply { isDaemon = true }
}

/** A detector client that runs each detection on [detectorExecutor] until it is closed. */
abstract class DetectorClient internal constructor() : Closeable {
    private var closed = false

    /** Runs [detection] on a worker; once closed, the returned task fails instead. */
    @Suppress("DEPRECATION") // Tasks.call: deprecated, but it is how the task runs on a worker
    internal fun <T> detect(detection: () -> T): Task<T> =
        if (closed) Tasks.forException(IllegalStateException("This detector is already closed"))
        else Tasks.call(detectorExecutor) { detection() }

    /** Releases the client; a later process call fails. */
    override fun close() {
        closed = true
    }
}
