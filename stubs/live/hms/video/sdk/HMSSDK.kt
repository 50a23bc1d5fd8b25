// Stand-in for the video SDK that loads the plug-in: the app context, and a local peer whose video
// track has a texture helper on its own thread.
package live.hms.video.sdk

import android.content.Context
import hms.webrtc.SurfaceTextureHelper
import hms.webrtc.VideoFrame

class HMSSDK(val applicationContext: Context) {
    private val peer by lazy { HMSLocalPeer(HMSLocalVideoTrack(SurfaceTextureHelper("camera"))) }

    fun getLocalPeer(): HMSLocalPeer? = peer
}

class HMSLocalPeer(val videoTrack: HMSLocalVideoTrack?)

class HMSLocalVideoTrack(val textureHelper: SurfaceTextureHelper?)

interface HMSPluginResultListener {
    fun onOutputResult(videoFrame: VideoFrame?)

    fun onTimeTaken(processTimeVariables: ProcessTimeVariables)
}

object ProcessTimeVariables {
    var timeTakenWithoutML = 0L
}
