package unnamed

/**
 * Layout resources of the camera page (CameraActivity).
 */
object LayoutIds2 {
    val activity_camerax = R.layout.activity_camerax
}
