package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Package checks of the accessibility node walk.
 */
object PackageUtils {
    private const val SYSTEM_UI = "com.android.systemui"

    /**
     * The status bar and the home screen: their icons carry descriptions, not texts to translate.
     */
    fun isIgnoredPackage(context: Context, packageName: String?): Boolean {
        packageName ?: return false
        if (packageName == SYSTEM_UI) return true
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val launcher = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return launcher?.activityInfo?.packageName == packageName
    }

    fun isBlankText(text: CharSequence?): Boolean = text.isNullOrBlank()

    fun ownPackageName(context: Context): String = context.packageName
}
