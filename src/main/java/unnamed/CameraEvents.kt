package unnamed

/**
 * Callbacks of a CameraSource.
 */
interface CameraEvents {
    interface Listener {
        /** A picture was taken: its JPEG bytes and metadata. */
        fun onPicturetaked(data: ByteArray, metadata: ImageMetadata)

        fun onPicturetakeFail(e: Exception)

        /** 0: torch turned on, 1: torch turned off. */
        fun onStatusChange(status: Int)
    }
}
