// Stand-in for the video SDK's plug-in types (the SDK that loads the plug-in doesn't run here).
package live.hms.video.plugin.video

enum class HMSVideoPluginType { TRANSFORM, ANALYZE }
