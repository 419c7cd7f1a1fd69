/*
 * Three interchangeable entry points; each passes the event name and optional parameters unchanged
 * to Analytics.logEvent.
 */
package unnamed

import android.content.Context

/** Another name of the analytics facade [Analytics]. */
object FloatSwitchTracker {
    /**
     * eventParamMap defaults to null, so a call with only context and event logs the event without
     * parameters.
     */
    fun logEvent(context: Context?, event: String, eventParamMap: Map<String, Any?>? = null) =
        Analytics.logEvent(context, event, eventParamMap)

    fun track(context: Context?, event: String, eventParamMap: Map<String, Any?>? = null) =
        Analytics.logEvent(context, event, eventParamMap)

    fun trackEvent(context: Context?, event: String, eventParamMap: Map<String, Any?>? = null) =
        Analytics.logEvent(context, event, eventParamMap)
}
