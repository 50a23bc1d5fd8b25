// Stand-ins for the video SDK's logger and frame converter (the SDK doesn't run here).
package live.hms.video.utils

import android.graphics.Bitmap
import android.util.Log
import hms.webrtc.VideoFrame

object HMSLogger {
    fun d(tag: String, message: String) = Log.d(tag, message)
    fun v(tag: String, message: String) = Log.v(tag, message)
    fun i(tag: String, message: String) = Log.i(tag, message)
    fun e(tag: String, message: String) = Log.e(tag, message)
}

object VideoFrameToBitmapConverter {
    // Converts an I420 frame (BT.601) to ARGB; null for a buffer whose pixels can't be read here.
    fun convertToBitmap(frame: VideoFrame): Bitmap? {
        val buffer = frame.buffer as? VideoFrame.I420Buffer ?: return null
        val width = buffer.width
        val pixels = IntArray(width * buffer.height) { index ->
            val x = index % width
            val y = index / width
            val luma = buffer.dataY.get(y * buffer.strideY + x).toInt() and 0xFF
            val u = (buffer.dataU.get(y / 2 * buffer.strideU + x / 2).toInt() and 0xFF) - 128
            val v = (buffer.dataV.get(y / 2 * buffer.strideV + x / 2).toInt() and 0xFF) - 128
            val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
            val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
            val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(pixels, width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}
