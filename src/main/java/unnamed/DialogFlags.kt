package unnamed

import android.content.Context

/**
 * Whether one of the overlay permission dialogs is on screen right now.
 */
object DialogFlags {
    @Volatile
    var isShowing = false
        private set

    fun setShowing(context: Context, showing: Boolean) {
        isShowing = showing
    }
}
