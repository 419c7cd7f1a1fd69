package unnamed

import android.content.Context

object UserType {

    /**
     * A new user runs the version first installed: the app has never been updated since.
     */
    fun isNewUser(context: Context): Boolean {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            info.firstInstallTime == info.lastUpdateTime
        } catch (e: Exception) {
            true
        }
    }
}
