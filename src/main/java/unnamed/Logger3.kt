/*
 * Sends tagged messages to logcat at debug, info, verbose or error level.
 */
package unnamed

import android.util.Log

/**
 * Tagged logging to logcat.
 */
object Logger3 {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun verbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun write(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * This is the only method that takes a throwable, which Log.e prints with its stack trace.
     */
    fun error(tag: String, message: String, tr: Throwable? = null) {
        Log.e(tag, message, tr)
    }
}
