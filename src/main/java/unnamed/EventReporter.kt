package unnamed

import android.content.Context

/** Another name of the analytics facade [Analytics]. */
object EventReporter {
    fun report(context: Context?, eventName: String, params: Map<String, Any?>? = null) =
        Analytics.logEvent(context, eventName, params)
}
