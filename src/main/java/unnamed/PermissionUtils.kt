package unnamed

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** Whether the app may draw over other apps (SYSTEM_ALERT_WINDOW). */
    fun canDrawOverlays(context: Context): Boolean = OverlayChecker.isGranted(context)

    /** Whether a runtime permission is granted. */
    fun checkPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
