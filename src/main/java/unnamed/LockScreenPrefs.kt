package unnamed

import android.content.Context
import com.lorrovia.translate.lockscreen.lockScreenPreferences

/** The lock screen's first-run flag. */
object LockScreenPrefs {
    private const val KEY_FIRST_RUN = "key_lock_screen_first_run"

    // True until markFirstRunDone has run.
    fun isFirstRun(context: Context): Boolean =
        context.lockScreenPreferences().getBoolean(KEY_FIRST_RUN, true)

    fun markFirstRunDone(context: Context) {
        context.lockScreenPreferences().edit().putBoolean(KEY_FIRST_RUN, false).apply()
    }
}
