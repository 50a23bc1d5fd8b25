/*
 * Drives HMSVirtualBackground through its public methods under Robolectric, and checks what comes
 * back through the listeners and getters. No key passes init here, so most tests first call
 * withPipeline, which sets private fields and wires a private method by reflection. Results land
 * in one blocking queue: each output frame (or the text "no frame") and then "time taken". The
 * tests read that queue with timed polls, because outputs may arrive from other threads. JUnit
 * builds a fresh instance for every test, so plugin state never carries from one test to the next.
 */
package live.hms.video.virtualbackground

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.effectssdk.tsvb.EffectsSDK
import com.effectssdk.tsvb.pipeline.ImagePipeline
import com.effectssdk.tsvb.pipeline.PipelineMode
import hms.webrtc.I420BufferImpl
import hms.webrtc.TextureBufferImpl
import hms.webrtc.VideoFrame
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.HMSPluginResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.ProcessTimeVariables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HMSVirtualBackgroundTest {
    private val hmsSdk = HMSSDK(RuntimeEnvironment.getApplication())
    private val plugin = HMSVirtualBackground(hmsSdk)
    /**
     * Holds an output frame, "no frame" for a null frame, or "time taken". Being blocking, it lets
     * the test thread wait on poll with a timeout.
     */
    private val results = LinkedBlockingQueue<Any>()
    private val resultListener = object : HMSPluginResultListener {
        override fun onOutputResult(videoFrame: VideoFrame?) { results.add(videoFrame ?: "no frame") }

        override fun onTimeTaken(processTimeVariables: ProcessTimeVariables) { results.add("time taken") }
    }

    @Test
    fun nameAndSupport() {
        assertEquals("@100mslive/hms-virtual-background", plugin.name)
        assertTrue(plugin.isSupported())
        // MIN_API_LEVEL is shared static state, so the finally block restores it and the other
        // tests still see a supported device. For example, SDK_INT + 1 makes the running level one
        // short.
        val minApiLevel = HMSVirtualBackground.MIN_API_LEVEL
        try {
            HMSVirtualBackground.MIN_API_LEVEL = Build.VERSION.SDK_INT + 1
            assertFalse(plugin.isSupported())
        } finally {
            HMSVirtualBackground.MIN_API_LEVEL = minApiLevel
        }
    }

    @Test
    fun initKeepsTheLicenceInForce() {
        // The blur is set to 40 before init, yet after the refused init it must read 75, the
        // default that the null blur gives.
        plugin.enableBlur(40)
        plugin.setKey("any-key")
        val error = assertThrows(HMSException::class.java) { runBlocking { plugin.init() } }
        assertEquals(9001, error.code)
        assertTrue(error.description, error.description.contains("INACTIVE"))
        assertEquals(75, plugin.getCurrentBlurPercentage())
    }

    @Test
    fun enableBlurReadsBackEveryPercentage() {
        val pipeline = withPipeline()
        // Walks every percentage from 0 to 100, so any value that is lost on its way through the
        // fractional blur power fails here.
        for (percentage in 0..100) {
            plugin.enableBlur(percentage)
            assertEquals(percentage, plugin.getCurrentBlurPercentage())
        }
        assertEquals(PipelineMode.BLUR, pipeline.mode)
        assertEquals(HMSVideoPluginType.TRANSFORM, plugin.getPluginType())
    }

    @Test
    fun enableBackgroundThenStopRecyclesIt() {
        val pipeline = withPipeline()
        // stop must recycle the bitmap given to enableBackground, so a caller cannot reuse it
        // afterwards.
        val background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        plugin.enableBackground(background)
        assertEquals(PipelineMode.REPLACE, pipeline.mode)
        assertSame(background, pipeline.background)
        assertEquals(HMSVideoPluginType.TRANSFORM, plugin.getPluginType())
        plugin.stop()
        assertTrue(background.isRecycled)
    }

    @Test
    fun disabledEffectsOnlyReportFrames() {
        withPipeline()
        plugin.enableBlur(40)
        plugin.disableEffects()
        assertEquals(HMSVideoPluginType.ANALYZE, plugin.getPluginType())
        val frames = mutableListOf<List<Int>>()
        plugin.setVideoFrameInfoListener(object : VideoFrameInfoListener {
            override fun onFrame(rotatedWidth: Int, rotatedHeight: Int, rotation: Int) {
                frames.add(listOf(rotatedWidth, rotatedHeight, rotation))
            }
        })
        // A 6x4 buffer at rotation 90 must be reported as 4x6, because rotatedWidth and
        // rotatedHeight swap at 90 and 270.
        plugin.processVideoFrame(VideoFrame(I420BufferImpl(6, 4), 90, 1), resultListener, false)
        assertEquals(listOf(listOf(4, 6, 90)), frames)
        // With effects off, nothing at all may reach the result listener. The 300 ms wait is what
        // gives that a chance to show.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun processVideoFrameOnAPipeline() {
        withPipeline()
        plugin.enableBlur(40)
        // Two frames go in. Each must give its output and then "time taken", in that order. An
        // input at rotation 0 comes back as a 6x4 buffer at rotation 180.
        repeat(2) {
            plugin.processVideoFrame(VideoFrame(I420BufferImpl(6, 4), 0, 1), resultListener, false)
        }
        repeat(2) {
            val output = results.poll(5, TimeUnit.SECONDS) as VideoFrame
            assertEquals(listOf(6, 4, 180), listOf(output.buffer.width, output.buffer.height, output.rotation))
            assertEquals("time taken", results.poll(5, TimeUnit.SECONDS))
        }

        // A texture-backed frame cannot be turned into a bitmap by the converter, which reads only
        // I420 buffers. It must come back as the very same object.
        val texture = TextureBufferImpl(6, 4, VideoFrame.TextureBuffer.Type.RGB, 0, Matrix(),
            Handler(Looper.getMainLooper()), null, null)
        val unreadable = VideoFrame(texture, 0, 2)
        plugin.processVideoFrame(unreadable, resultListener, false)
        assertSame(unreadable, results.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun stopReleasesThePipeline() {
        val pipeline = withPipeline()
        plugin.stop()
        // After stop, the pipeline's listener is null and process throws because the pipeline is
        // released. The blur also reads back as 75.
        assertNull(field(pipeline, "listener").get(pipeline))
        assertThrows(IllegalStateException::class.java) {
            pipeline.process(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        }
        assertEquals(75, plugin.getCurrentBlurPercentage())
    }

    // Nothing passes the licence check, so this puts in place what a successful init leaves: a
    // pipeline from the stand-in factory, its frames joined to drawOutputBitmapOnFrame with the
    // oldest queued input timestamp and start time, as initEffectsSDK joins them.
    private fun withPipeline(): ImagePipeline {
        // A null blur gives the pipeline a blur power of 0.75, as RulesTest checks.
        val pipeline = EffectsSDK.createSDKFactory()
            .createPipeLine(RuntimeEnvironment.getApplication(), PipelineMode.BLUR, null)
        field(plugin, "imagePipeline").set(plugin, pipeline)
        val draw = HMSVirtualBackground::class.java.getDeclaredMethod("drawOutputBitmapOnFrame",
            Bitmap::class.java, Long::class.java, HMSPluginResultListener::class.java, Long::class.java)
        draw.isAccessible = true
        val inputTimes = field(plugin, "inputTimeQueue").get(plugin) as ConcurrentLinkedDeque<*>
        val startTimes = field(plugin, "startTimeQueue").get(plugin) as ConcurrentLinkedDeque<*>
        val outputListener = field(plugin, "outputListener")
        // Every processed bitmap takes the oldest queued input time and start time. remove()
        // throws on an empty deque, so the plugin must queue one of each per frame before the
        // pipeline answers.
        pipeline.setOnFrameAvailableListener { processedBitmap, _ ->
            draw.invoke(plugin, processedBitmap, inputTimes.remove(), outputListener.get(plugin), startTimes.remove())
        }
        return pipeline
    }

    /**
     * getDeclaredField finds only fields declared on the target's own class, not on its
     * superclasses.
     */
    private fun field(target: Any, name: String) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }
}
