package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private preferences (the consent flag "user_accept_consent" among them).
 */
object PreferenceUtils {
    fun getPreferences(context: Context): SharedPreferences = context.appPreferences
}
