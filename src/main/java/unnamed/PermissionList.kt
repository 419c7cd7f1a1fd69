package unnamed

import android.Manifest
import android.os.Build

/**
 * The runtime permissions the camera page needs: the camera, and reading images for screenshots.
 */
object PermissionList {
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
}
