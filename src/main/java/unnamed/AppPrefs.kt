package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preference store, as the dialogs read it: the one PreferenceUtils keeps.
 */
object AppPrefs {
    fun get(context: Context): SharedPreferences = PreferenceUtils.getPreferences(context)
}
