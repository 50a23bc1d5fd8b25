// Stand-in for the interface through which the video SDK drives a virtual background plug-in.
package live.hms.video.plugin.video.virtualbackground

import hms.webrtc.VideoFrame
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.HMSPluginResultListener

interface HmsVirtualBackgroundInterface {
    val name: String

    fun getPluginType(): HMSVideoPluginType

    fun processVideoFrame(
        inputVideoFrame: VideoFrame,
        outputListener: HMSPluginResultListener?,
        skipProcessing: Boolean?,
    )

    fun stop()

    fun isSupported(): Boolean

    fun setKey(key: String) {}
}
