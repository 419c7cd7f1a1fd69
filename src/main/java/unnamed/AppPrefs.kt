package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preference store, as the dialogs read it: the one PreferenceHolder keeps.
 */
object AppPrefs {
    fun get(context: Context): SharedPreferences {
        PreferenceHolder.init(context)
        return PreferenceHolder.preferences!!
    }
}
