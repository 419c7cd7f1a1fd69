package unnamed

import android.content.Context

/** Another name of the analytics facade [Analytics]. */
object Analytics2 {
    fun logEvent(context: Context?, eventName: String, params: Map<String, Any?>? = null) =
        Analytics.logEvent(context, eventName, params)
}
