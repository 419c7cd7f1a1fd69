package unnamed

import android.content.Context

/**
 * Whether the accessibility consent dialog is on screen.
 */
object ConsentPrefs {
    fun setDialogVisible(context: Context, visible: Boolean) {
        PreferenceUtils.getPreferences(context).edit().putBoolean("consent_dialog_visible", visible).apply()
    }
}
