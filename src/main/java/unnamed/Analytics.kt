package unnamed

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The app's one analytics facade: each event goes to Firebase Analytics, and to Flurry once its
 * session has started. The other analytics names (Analytics2/4/5, AnalyticsHelper,
 * AnalyticsLogger, FloatSwitchTracker, Tracker, ...) delegate here.
 */
object Analytics {
    private const val TAG = "Analytics"

    fun logEvent(context: Context?, eventName: String, params: Map<String, Any?>? = null) {
        if (context != null) {
            try {
                FirebaseAnalytics.getInstance(context.applicationContext).logEvent(eventName, toBundle(params))
            } catch (e: Exception) {
                // Firebase can't start without its options; the event is dropped.
                Log.w(TAG, "firebase logEvent failed: $eventName", e)
            }
        }
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.logEvent(eventName, params.orEmpty().mapValues { it.value.toString() })
        }
    }

    fun track(context: Context?, eventName: String, params: Map<String, Any?>? = null) =
        logEvent(context, eventName, params)

    private fun toBundle(params: Map<String, Any?>?): Bundle? {
        if (params == null) return null
        val bundle = Bundle()
        for ((key, value) in params) {
            when (value) {
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putDouble(key, value.toDouble())
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}

fun Context.logEvent(name: String, params: Map<String, Any?>? = null) = Analytics.logEvent(this, name, params)

fun Context.reportEvent(name: String, params: Map<String, Any?>? = null) = Analytics.logEvent(this, name, params)

fun logEvent(context: Context?, name: String) = Analytics.logEvent(context, name)
