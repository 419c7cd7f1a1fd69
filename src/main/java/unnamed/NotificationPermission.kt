package unnamed

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

/**
 * POST_NOTIFICATIONS for the control notification: asked once (request code 601); once it is held
 * the control notification is shown.
 */
object NotificationPermission {

    fun isGranted(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun request(activity: Activity) {
        if (isGranted(activity)) {
            NotificationHelper(activity).refreshNotification(activity.isOverlayFeatureEnabled())
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        if (prefs.getBoolean(KEY_ASKED, false)) return
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE
        )
    }

    // The same key and request code as MainActivity's NOTIFICATION_PERMISSION_ASKED and
    // NOTIFICATION_PERMISSION, whose result handler calls request again.
    const val KEY_ASKED = "notification_permission_asked"
    const val REQUEST_CODE = 601
}
