/*
 * Runs tasks on one background thread, started on first use, and blocks the caller until each task
 * finishes, then returns its value or rethrows its exception.
 */
package live.hms.video.virtualbackground

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch

object VBThreadExecutor {
    private val safeHandlerThread: HandlerThread by lazy {
        HandlerThread("vb-thread").apply {
            start()
        }
    }
    private val safeHandler: Handler by lazy {
        Handler(safeHandlerThread.looper)
    }

    fun <T> executeBlocking(task: () -> T): T {
        val latch = CountDownLatch(1)
        var result: T? = null
        var exception: Exception? = null

        safeHandler.post {
            try {
                result = task()
            } catch (e: Exception) {
                exception = e
            } finally {
                // Counted down in finally so the waiting caller wakes whether the task returned or
                // threw.
                latch.countDown()
            }
        }

        latch.await()
        if(exception != null) {
            throw exception!!
        }

        // A null result passes through when T is nullable.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
