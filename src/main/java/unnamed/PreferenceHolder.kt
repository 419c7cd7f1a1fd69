/*
 * Keeps one process-wide SharedPreferences, set by init from the application context, and reads or
 * writes typed values through it. init must run first: until then the getters return null, getData
 * returns the default and putData writes nothing.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Holds the app's default shared preferences once init(context) has run.
 */
class PreferenceHolder {
    companion object {
        @JvmField
        var preferences: SharedPreferences? = null

        @JvmStatic
        fun init(context: Context) {
            // Only the first init sets the field; later calls keep the instance already held.
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            }
        }

        @JvmStatic
        fun preferences(): SharedPreferences? = preferences

        @JvmStatic
        fun getPreferences(): SharedPreferences? = preferences

        @JvmStatic
        fun sharedPreferences(): SharedPreferences? = preferences

        @Suppress("UNCHECKED_CAST")
        fun <T> getData(key: String, defaultValue: T): T {
            val prefs = preferences ?: return defaultValue
            // The default's runtime type picks the getter, so getData("k", 3) reads getInt; other
            // types and a null default come back unread.
            return when (defaultValue) {
                is Boolean -> prefs.getBoolean(key, defaultValue)
                is Int -> prefs.getInt(key, defaultValue)
                is Long -> prefs.getLong(key, defaultValue)
                is Float -> prefs.getFloat(key, defaultValue)
                is String -> prefs.getString(key, defaultValue)
                else -> defaultValue
            } as T
        }

        fun getBoolean(key: String, defaultValue: Boolean): Boolean = getData(key, defaultValue)

        fun putBoolean(key: String, value: Boolean) = putData(key, value)

        fun <T> putData(key: String, value: T) {
            val editor = preferences?.edit() ?: return
            // Values of other types are skipped, yet apply still runs on the unchanged editor.
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
            }
            editor.apply()
        }
    }
}
