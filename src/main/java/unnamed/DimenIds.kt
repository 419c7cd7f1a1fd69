package unnamed

/**
 * Dimension resources of the camera page (CaptureButton).
 */
object DimenIds {
    val camera_capture = R.dimen.camera_capture
    val translation_result = R.dimen.translation_result
}
