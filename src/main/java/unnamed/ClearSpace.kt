package unnamed

import android.app.Activity
import android.content.Intent
import android.provider.Settings

/** Opens the system storage settings, where the user can free space. */
fun clearSpace(activity: Activity) {
    activity.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
}
