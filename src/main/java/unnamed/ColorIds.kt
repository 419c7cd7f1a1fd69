package unnamed

/**
 * Color resources used by the camera screens.
 */
object ColorIds {
    val black = android.R.color.black
    val white = android.R.color.white
}
