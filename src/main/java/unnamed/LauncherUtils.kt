package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object LauncherUtils {
    /**
     * The package of the default home screen, or null when none resolves.
     */
    fun getLauncherPackage(context: Context): String? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return context.packageManager
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
    }
}
