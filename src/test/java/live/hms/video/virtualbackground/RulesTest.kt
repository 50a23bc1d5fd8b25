/*
 * Checks two things. First, that createPipeLine sets the mode, blur power and background to fit
 * each PipelineMode. Second, that the blocking executors rethrow a block's exception to their
 * caller.
 */
package live.hms.video.virtualbackground

import android.graphics.Bitmap
import com.effectssdk.tsvb.EffectsSDK
import com.effectssdk.tsvb.pipeline.PipelineMode
import live.hms.video.error.HMSException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun createPipeLineInEachMode() {
        val factory = EffectsSDK.createSDKFactory()
        val context = RuntimeEnvironment.getApplication()
        val background = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

        val blur = factory.createPipeLine(context, PipelineMode.BLUR, 40)
        // A percentage of 40 becomes a blur power of 0.4f, and null falls back to 0.75f.
        assertEquals(PipelineMode.BLUR to 0.4f, blur.mode to blur.blurPower)
        assertEquals(0.75f, factory.createPipeLine(context, PipelineMode.BLUR, null).blurPower)

        val replace = factory.createPipeLine(context, PipelineMode.REPLACE, null, background)
        assertEquals(PipelineMode.REPLACE, replace.mode)
        assertSame(background, replace.background)
        val plain = factory.createPipeLine(context, PipelineMode.REPLACE, null)
        assertEquals(PipelineMode.REPLACE, plain.mode)
        assertNull(plain.background)

        // NO_EFFECT drops the background even when one is given.
        val none = factory.createPipeLine(context, PipelineMode.NO_EFFECT, 40, background)
        assertEquals(PipelineMode.NO_EFFECT, none.mode)
        assertNull(none.background)
    }

    @Test
    fun executorsHandEveryExceptionToTheirCaller() {
        var thread = ""
        val error = assertThrows(HMSException::class.java) {
            // The block runs on the thread named vb-thread. Its HMSException reaches the caller
            // with the same description.
            VBThreadExecutor.executeBlocking {
                thread = Thread.currentThread().name
                throw exceptionToHmsException("refused")
            }
        }
        assertEquals("vb-thread" to "refused", thread to error.description)
        // A plain IllegalStateException passes through unwrapped, whether it comes from the
        // vb-thread or from the main-thread executor.
        assertThrows(IllegalStateException::class.java) { VBThreadExecutor.executeBlocking<Unit> { error("failed") } }
        assertThrows(IllegalStateException::class.java) {
            MainThreadExecutor.executeOnMainThreadBlocking<Unit> { error("failed") }
        }
    }
}
