package unnamed

/**
 * Mipmap resources of the camera page (CaptureButton).
 */
object MipmapIds {
    val ic_restart = R.mipmap.ic_restart
}
