/*
 * Runs a task on one shared background HandlerThread and blocks the caller until it finishes,
 * returning its result or rethrowing its exception.
 */
package live.hms.video.virtualbackground

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch

internal object MainThreadExecutor {
    /**
     * Created and started once, on first use.
     */
    private val safeHandlerThread: HandlerThread by lazy { HandlerThread("vb-thread").apply { start() } }

    private val safeHandler: Handler by lazy { Handler(safeHandlerThread.looper) }

    fun <T> executeOnMainThreadBlocking(task: () -> T):T {
        // Released in the finally block, so the await returns even when the task throws; calling
        // from this thread itself would block forever.
        val latch = CountDownLatch(1)
        var result: T? = null
        var exception: Exception? = null

        safeHandler.post {
            try {
                result = task.invoke()
            } catch (e: Exception) {
                exception = e
            } finally {
                latch.countDown()
            }
        }

        latch.await()

        // Any exception from the task is handed on to the caller.
        if(exception != null) throw exception!!
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
