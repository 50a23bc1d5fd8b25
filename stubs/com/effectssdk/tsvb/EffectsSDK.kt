// Stand-in for the effects SDK, whose licence server and person segmentation can't be had here.
// The licence check stays in force: initialize refuses every key.
package com.effectssdk.tsvb

import android.content.Context
import android.graphics.Bitmap
import com.effectssdk.tsvb.pipeline.ImagePipeline
import com.effectssdk.tsvb.pipeline.PipelineMode
import com.effectssdk.tsvb.pipeline.SegmentationMode

enum class EffectsSDKStatus { ACTIVE, INACTIVE }

object EffectsSDK {
    fun createSDKFactory() = SDKFactory()

    // No licence server can be reached, so no key is ever accepted.
    fun initialize(context: Context, key: String, callback: (EffectsSDKStatus) -> Unit) =
        callback(EffectsSDKStatus.INACTIVE)
}

class SDKFactory {
    fun createLiteImagePipelineAsync(
        context: Context,
        mode: PipelineMode = PipelineMode.NO_EFFECT,
        segmentationMode: SegmentationMode,
        background: Bitmap? = null,
        blurPower: Float = 0.75f,
        callback: (ImagePipeline) -> Unit
    ) = callback(ImagePipeline(mode, background, blurPower))
}
