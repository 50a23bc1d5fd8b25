// Stand-in for the video SDK's error type (the SDK that loads the plug-in doesn't run here).
package live.hms.video.error

class HMSException(
    val code: Int,
    title: String,
    action: String,
    message: String,
    val description: String,
    cause: Throwable?,
    params: HashMap<String, Any>
) : Exception(message, cause)
