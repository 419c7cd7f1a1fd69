package unnamed

import android.content.Context

/**
 * Switches the floating overlay service on and off.
 */
object ServiceHelper {
    fun start(context: Context) {
        context.sendBroadcastOpenFloatingWindow()
    }

    fun stop(context: Context) {
        context.sendCloseFloatingBroadcast()
    }

    /**
     * The user came back from the accessibility settings without enabling the service: the
     * floating setting goes off and the bubble closes.
     */
    fun handleAccessibilityDisabled(context: Context) {
        saveFloatSetting(false)
        stop(context)
    }
}
