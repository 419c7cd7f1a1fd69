package unnamed

/**
 * Theme colors of the camera screens.
 */
object ThemeColorIds {
    val camera_tool_bg_v4 = R.color.camera_tool_bg_v4
}
