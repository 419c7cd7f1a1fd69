/*
 * Gives any Context the private SharedPreferences file named hi-Preferences.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

val Context.appPreferences: SharedPreferences
  get() = getSharedPreferences("hi-Preferences", Context.MODE_PRIVATE)
