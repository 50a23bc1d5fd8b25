// Stand-in for the WebRTC build that the video SDK ships: frames and buffers, with plain stand-ins
// where GL would do the work, since no GL context runs here.
package hms.webrtc

import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    val rotatedWidth get() = if (rotation % 180 == 0) buffer.width else buffer.height
    val rotatedHeight get() = if (rotation % 180 == 0) buffer.height else buffer.width

    interface Buffer {
        val width: Int
        val height: Int
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface TextureBuffer : Buffer {
        enum class Type { RGB }

        fun release()
    }
}

// Allocates the three planes; U and V are subsampled by two in each direction.
class I420BufferImpl(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
    override val strideY = width
    override val strideU = (width + 1) / 2
    override val strideV = strideU
    override val dataY: ByteBuffer = ByteBuffer.allocateDirect(strideY * height)
    override val dataU: ByteBuffer = ByteBuffer.allocateDirect(strideU * ((height + 1) / 2))
    override val dataV: ByteBuffer = ByteBuffer.allocateDirect(strideV * ((height + 1) / 2))
}

class TextureBufferImpl(
    override val width: Int,
    override val height: Int,
    type: VideoFrame.TextureBuffer.Type,
    textureId: Int,
    transformMatrix: Matrix,
    toI420Handler: Handler,
    yuvConverter: YuvConverter?,
    private val releaseCallback: Runnable?
) : VideoFrame.TextureBuffer {
    /**
     * Runs the callback on every release. WebRTC's TextureBufferImpl instead counts retains and
     * runs it only when the count reaches zero. The type, matrix, handler and converter arguments
     * are ignored here.
     */
    override fun release() { releaseCallback?.run() }
}

class SurfaceTextureHelper(threadName: String) {
    val handler = Handler(HandlerThread(threadName).apply { start() }.looper)
}

// The texture's pixels live in GL, which doesn't run here: convert gives a buffer of its size.
class YuvConverter {
    fun convert(textureBuffer: VideoFrame.TextureBuffer?): VideoFrame.I420Buffer? =
        textureBuffer?.let { I420BufferImpl(it.width, it.height) }

    fun release() {}
}
