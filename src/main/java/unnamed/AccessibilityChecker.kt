package unnamed

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tells whether the app's accessibility service (AccessService) is switched on in the system
 * settings.
 */
object AccessibilityChecker {
    private const val SERVICE_CLASS = "com.lorrovia.dictionary.service.AccessService"

    fun isEnabled(context: Context): Boolean {
        val resolver = context.contentResolver
        if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false
        // "pkg/cls:pkg2/cls2", with the class either full or relative to the package.
        val services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val own = ComponentName(context.packageName, SERVICE_CLASS)
        return services.split(':').any { ComponentName.unflattenFromString(it) == own }
    }

    fun isAccessibilityEnabled(context: Context): Boolean = isEnabled(context)

    // Reads the settings off the main thread.
    suspend fun awaitEnabled(context: Context): Boolean = withContext(Dispatchers.IO) { isEnabled(context) }
}
