package unnamed

import android.util.Log

/**
 * Tagged logging to logcat, with an optional throwable.
 */
object Logger {
    fun log(tag: String, message: String, tr: Throwable? = null) {
        Log.d(tag, message, tr)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
