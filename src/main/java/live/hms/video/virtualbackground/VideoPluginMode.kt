/*
 * Enumerates three video plugin modes: replacing the background, blurring it, or neither.
 */
package live.hms.video.virtualbackground

enum class VideoPluginMode {
    REPLACE_BACKGROUND,
    BLUR_BACKGROUND,
    NONE
}
