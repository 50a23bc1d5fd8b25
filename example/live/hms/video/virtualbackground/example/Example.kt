// The start: plays the video SDK's part (which doesn't run here) around the plug-in, under
// Robolectric as the Android host. See the README for the command.
package live.hms.video.virtualbackground.example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import hms.webrtc.I420BufferImpl
import hms.webrtc.VideoFrame
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import live.hms.video.virtualbackground.HMSVirtualBackground
import live.hms.video.virtualbackground.VideoFrameInfoListener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Needs KEY, FRAME.png, COUNT and a mode word, plus a fifth argument unless the mode is none. For
 * example, "k f.png 3 none" passes, while "k f.png 3 blur" exits with 1.
 */
fun main(args: Array<String>) {
    if (args.size < 4 || (args[3] != "none" && args.size < 5)) {
        println("usage: KEY FRAME.png COUNT (blur PERCENT | background BG.png | none)")
        exitProcess(1)
    }
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // Robolectric loads the host class afresh in its sandbox, so the arguments go as a property.
    System.setProperty("example.args", args.joinToString("\n"))
    // Runs Host's single test and waits for it. A failure, such as a COUNT or PERCENT that is not
    // a number, is printed as a stack trace.
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    // vb-thread and the handler threads would keep the JVM alive.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() {
        val args = System.getProperty("example.args").split("\n")
        val hmsSdk = HMSSDK(RuntimeEnvironment.getApplication())
        val plugin = HMSVirtualBackground(hmsSdk)
        println("1. created ${plugin.name}, supported: ${plugin.isSupported()}")

        // The key is set before init. If init is refused, that is printed, and the run still goes
        // on to set effects and play frames.
        plugin.setKey(args[0])
        try {
            runBlocking { plugin.init() }
            println("2. init done")
        } catch (e: HMSException) {
            println("2. init failed: ${e.code} ${e.description}")
        }

        // Any other mode word that comes with a fifth argument also ends in disableEffects.
        when (args[3]) {
            "blur" -> plugin.enableBlur(args[4].toInt())
            "background" -> plugin.enableBackground(BitmapFactory.decodeFile(args[4]))
            else -> plugin.disableEffects()
        }
        println("3. ${args[3]}: plug-in type ${plugin.getPluginType()}, blur ${plugin.getCurrentBlurPercentage()}%")

        plugin.setVideoFrameInfoListener(object : VideoFrameInfoListener {
            override fun onFrame(rotatedWidth: Int, rotatedHeight: Int, rotation: Int) =
                println("4. frame reported: ${rotatedWidth}x$rotatedHeight, rotation $rotation")
        })

        // The frame is converted once, and that same object is handed in for every one of the
        // COUNT calls.
        val frame = toI420Frame(BitmapFactory.decodeFile(args[1]))
        val resultListener = object : HMSPluginResultListener {
            override fun onOutputResult(videoFrame: VideoFrame?) =
                println("5. output frame: ${videoFrame?.rotatedWidth}x${videoFrame?.rotatedHeight}, rotation ${videoFrame?.rotation}")

            override fun onTimeTaken(processTimeVariables: ProcessTimeVariables) =
                println("5. time taken: ${processTimeVariables.timeTakenWithoutML} ms")
        }
        // skipProcessing is false, so each call asks for the effect. Outputs come back through
        // resultListener.
        repeat(args[2].toInt()) { plugin.processVideoFrame(frame, resultListener, false) }
        println("5. played ${args[2]} frames")

        plugin.stop()
        println("6. stopped")
    }

    // The camera's part: an ARGB picture to an I420 frame (BT.601), as the video SDK hands it on.
    private fun toI420Frame(bitmap: Bitmap): VideoFrame {
        // Each chroma row gets (width + 1) / 2 samples, so an odd width still has a sample for its
        // last column.
        val buffer = I420BufferImpl(bitmap.width, bitmap.height)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val pixel = bitmap.getPixel(x, y)
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)
            // The BT.601 luma weights sum to 1. So white (255, 255, 255) gives 255, stored as the
            // byte -1, whose bits the converter masks back with 0xFF.
            buffer.dataY.put(y * buffer.strideY + x, (0.299f * r + 0.587f * g + 0.114f * b).toInt().toByte())
            // Chroma comes only from the top-left pixel of each 2x2 block; the four pixels are not
            // averaged.
            if (x % 2 == 0 && y % 2 == 0) {
                // Pure red (255, 0, 0) gives U = 128 - 43.1, which truncates to 84, and V = 128 +
                // 127.5, which truncates to 255. These weights keep every result between 0 and
                // 255.
                buffer.dataU.put(y / 2 * buffer.strideU + x / 2, (128 - 0.169f * r - 0.331f * g + 0.5f * b).toInt().toByte())
                buffer.dataV.put(y / 2 * buffer.strideV + x / 2, (128 + 0.5f * r - 0.419f * g - 0.081f * b).toInt().toByte())
            }
        }
        return VideoFrame(buffer, 0, System.nanoTime())
    }
}
