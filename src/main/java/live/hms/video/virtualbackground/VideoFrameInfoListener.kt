/*
 * Callback contract that receives each frame's rotated width and height along with its rotation
 * value.
 */
package live.hms.video.virtualbackground

interface VideoFrameInfoListener {
    fun onFrame(rotatedWidth: Int, rotatedHeight: Int, rotation: Int)
}
