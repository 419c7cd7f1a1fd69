package unnamed

/**
 * Encoding of a captured picture.
 */
enum class PictureFormat {
    JPEG
}
