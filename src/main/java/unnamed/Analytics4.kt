/*
 * Two entry points, logEvent and track, both forward their arguments unchanged to
 * Analytics.logEvent, so either one sends the same event.
 */
package unnamed

import android.content.Context

/** Another name of the analytics facade [Analytics]. */
object Analytics4 {
    fun logEvent(context: Context?, eventName: String, params: Map<String, Any?>? = null) =
        Analytics.logEvent(context, eventName, params)

    fun track(context: Context?, eventName: String, params: Map<String, Any?>? = null) =
        Analytics.logEvent(context, eventName, params)
}
