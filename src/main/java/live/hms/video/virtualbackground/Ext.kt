/*
 * Turns the callback-based effects SDK setup into blocking calls. SDK initialization and pipeline
 * creation each wait on a one-count latch that the SDK callback releases. A non-active status
 * becomes an HMSException from the shared factory and is rethrown on the caller's thread. Pipeline
 * creation picks a factory overload by mode and by whether a background bitmap is given.
 */
package live.hms.video.virtualbackground

import android.content.Context
import android.graphics.Bitmap
import com.effectssdk.tsvb.EffectsSDK
import com.effectssdk.tsvb.EffectsSDKStatus
import com.effectssdk.tsvb.SDKFactory
import com.effectssdk.tsvb.pipeline.ImagePipeline
import com.effectssdk.tsvb.pipeline.PipelineMode
import com.effectssdk.tsvb.pipeline.SegmentationMode
import java.util.concurrent.CountDownLatch
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSLogger

// Blocks the calling thread until the SDK reports its status; throws if it did not become active.
internal fun EffectsSDK.init(
    context: Context,
    effectsKey: String
) {

    // Written inside the callback and read after await; the latch's countDown/await pairing makes
    // the write visible to the waiting thread.
    var exception: Throwable? = null

    val latch = CountDownLatch(1)

    initialize(
        context,
        effectsKey
    ) { status ->
        if (status == EffectsSDKStatus.ACTIVE) {
            latch.countDown()
        } else {
            HMSLogger.e(
                "Effect_SDK_init",
                "Failed to init Effects sdk due to state = $status"
            )

            exception = exceptionToHmsException(
                "Effects SDK failed to initialize, state : $status"
            )
            // Counted down on the failure path too, otherwise await would never return.
            latch.countDown()
        }
    }


    latch.await()
    exception?.let { throw it }
}

/**
 * Shared error builder for effects failures, always code 9001 with an empty params map.
 */
internal fun exceptionToHmsException(
    description: String,
    throwable: Throwable? = null
) = HMSException(
    9001,
    "Effects SDK INIT Error",
    "PLUGIN",
    "VB could not be Initialized",
    description,
    throwable,
    params = hashMapOf()
)

// Blocks the calling thread until the pipeline has been created.
internal fun SDKFactory.createPipeLine(
    context: Context,
    mode: PipelineMode = PipelineMode.BLUR,
    blurPercentage: Int?,
    background: Bitmap? = null
): ImagePipeline {

    val latch = CountDownLatch(1)
    lateinit var result: ImagePipeline

    if (mode == PipelineMode.BLUR) {
        // The percentage becomes a fraction: null defaults to 75, giving 0.75F; 40 gives 0.4F.
        createLiteImagePipelineAsync(
            context,
            mode,
            SegmentationMode.PORTRAIT,
            null,
            (blurPercentage ?: 75) / 100F
        ) { pipeline ->
            result = pipeline
            latch.countDown()
        }
    } else if (mode == PipelineMode.REPLACE) {
        if (background == null) {
            createLiteImagePipelineAsync(
                context,
                mode,
                SegmentationMode.PORTRAIT
            ) { pipeline ->
                result = pipeline
                latch.countDown()
            }

        } else {
            createLiteImagePipelineAsync(
                context,
                mode,
                SegmentationMode.PORTRAIT,
                background
            ) { pipeline ->
                result = pipeline
                latch.countDown()
            }
        }
    } else {
        // Other modes pass no mode argument, leaving the mode to the overload's default.
        createLiteImagePipelineAsync(
            context,
            segmentationMode = SegmentationMode.PORTRAIT
        ) { pipeline ->
            result = pipeline
            latch.countDown()
        }
    }

    // No timeout, so a callback that never fires blocks the caller indefinitely.
    latch.await()

    return result
}
