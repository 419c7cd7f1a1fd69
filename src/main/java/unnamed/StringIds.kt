package unnamed

/**
 * String resources used by the camera screens.
 */
object StringIds {
    val recognition_failed = R.string.recognition_failed
}
