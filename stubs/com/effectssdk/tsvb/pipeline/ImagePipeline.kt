// Stand-in for the effects SDK's image pipeline: it keeps its settings, and its processed frame is
// a plain copy of the input, since segmentation can't run here.
package com.effectssdk.tsvb.pipeline

import android.graphics.Bitmap

enum class PipelineMode { BLUR, REPLACE, NO_EFFECT }

enum class SegmentationMode { PORTRAIT }

class ImagePipeline(mode: PipelineMode, background: Bitmap?, blurPower: Float) {
    var mode = mode
        private set
    var background = background
        private set
    var blurPower = blurPower
        private set
    private var listener: ((Bitmap, Int) -> Unit)? = null
    private var released = false
    private var lastProcessNs = 0L

    fun setMode(mode: PipelineMode) { this.mode = mode }

    fun setBackground(bitmap: Bitmap) { background = bitmap }

    fun setBlurPower(blurPower: Float) { this.blurPower = blurPower }

    fun setOnFrameAvailableListener(listener: ((Bitmap, Int) -> Unit)?) { this.listener = listener }

    // Hands each frame to the listener, in order, with the frame rate since the previous call.
    fun process(bitmap: Bitmap) {
        check(!released) { "pipeline released" }
        val now = System.nanoTime()
        val fps = if (lastProcessNs == 0L) 0 else (1_000_000_000L / maxOf(1L, now - lastProcessNs)).toInt()
        lastProcessNs = now
        listener?.invoke(bitmap.copy(Bitmap.Config.ARGB_8888, false), fps)
    }

    fun release() { released = true }
}
