/*
 * Describes an image by width, height, camera facing, format and rotation; instances are built
 * only through Builder.
 */
package unnamed

/**
 * Size, facing, format and rotation (degrees) of an image handed to OCR.
 */
class ImageMetadata private constructor(
    val width: Int,
    val height: Int,
    val cameraFacing: CameraFacing,
    val format: PictureFormat,
    val rotation: Int
) {
    /**
     * Unset fields default to 0×0, the back camera, JPEG and 0° rotation. Values are stored
     * exactly as given, with no range check.
     */
    class Builder {
        private var width = 0
        private var height = 0
        private var cameraFacing = CameraFacing.BACK
        private var format = PictureFormat.JPEG
        private var rotation = 0

        /**
         * Each setter returns the builder, so calls chain, for example
         * Builder().setWidth(640).setHeight(480).build().
         */
        fun setWidth(width: Int) = apply { this.width = width }
        fun setHeight(height: Int) = apply { this.height = height }
        fun setCameraFacing(cameraFacing: CameraFacing) = apply { this.cameraFacing = cameraFacing }
        fun setFormat(format: PictureFormat) = apply { this.format = format }
        fun setRotation(rotation: Int) = apply { this.rotation = rotation }

        /**
         * Copies the current values, so the builder can be changed and built again without
         * affecting earlier results.
         */
        fun build() = ImageMetadata(width, height, cameraFacing, format, rotation)
    }
}
