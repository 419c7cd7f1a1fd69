package unnamed

import android.content.Context

/** Another name of the analytics facade [Analytics]; only its event logging is used. */
object GlobalFloatSwitchController {
    fun logEvent(context: Context?, eventName: String) = Analytics.logEvent(context, eventName)
}
