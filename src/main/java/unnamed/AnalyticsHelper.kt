package unnamed

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/** Named events over the analytics facade [Analytics]. */
object AnalyticsHelper {
    fun logEvent(context: Context?, eventName: String, params: Map<String, Any?>? = null) =
        Analytics.logEvent(context, eventName, params)

    // A click on an item of the floating menu.
    fun trackClick(context: Context?, item: String) =
        Analytics.logEvent(context, "FL_menu_click", mapOf("item" to item))

    // A screen of the overlay, as a Firebase screen view.
    fun trackScreen(context: Context?, screenName: String) =
        Analytics.logEvent(context, FirebaseAnalytics.Event.SCREEN_VIEW, mapOf(FirebaseAnalytics.Param.SCREEN_NAME to screenName))

    // isOverlay: true for the overlay permission, false for the accessibility service.
    fun trackPermissionRequest(context: Context?, isOverlay: Boolean) =
        Analytics.logEvent(context, "Permission_request", mapOf("type" to permissionType(isOverlay)))

    fun trackPermissionResult(context: Context?, isOverlay: Boolean, granted: Boolean) =
        Analytics.logEvent(context, "Permission_result", mapOf("type" to permissionType(isOverlay), "granted" to granted))

    private fun permissionType(isOverlay: Boolean) = if (isOverlay) "overlay" else "accessibility"
}
