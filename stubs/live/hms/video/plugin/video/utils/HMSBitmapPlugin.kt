// Stand-in for the video SDK's bitmap plug-in, of which the plug-in uses the texture ids.
package live.hms.video.plugin.video.utils

object HMSBitmapPlugin {
    val textures = IntArray(1)
}
