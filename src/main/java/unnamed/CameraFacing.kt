package unnamed

/**
 * Which camera took a picture.
 */
enum class CameraFacing {
    BACK,
    FRONT
}
