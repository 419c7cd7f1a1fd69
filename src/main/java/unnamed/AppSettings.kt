package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * App-wide state fed by the activity lifecycle: the activity on top and how the app was launched.
 */
class AppSettings private constructor() {

    // The intent the splash was started with (launcher, deep link or shared content).
    var launchIntent: Intent? = null
        private set

    fun init(activity: Activity, intent: Intent?) {
        launchIntent = intent
        topActivity = WeakReference(activity)
    }

    companion object {
        val instance: AppSettings by lazy { AppSettings() }

        private var topActivity: WeakReference<Activity>? = null

        val currentActivity: Activity? get() = topActivity?.get()

        // True while an activity of the app is alive, so a result can go to the running screens.
        fun isEnabled(): Boolean = currentActivity != null

        @JvmStatic
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            topActivity = WeakReference(activity)
        }

        @JvmStatic
        fun onActivityStarted(activity: Activity) {
        }

        @JvmStatic
        fun onActivityResumed(activity: Activity) {
            topActivity = WeakReference(activity)
        }

        @JvmStatic
        fun onActivityPaused(activity: Activity) {
        }

        @JvmStatic
        fun onActivityStopped(activity: Activity) {
        }

        @JvmStatic
        fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        @JvmStatic
        fun onActivityDestroyed(activity: Activity) {
            if (topActivity?.get() === activity) topActivity = null
        }
    }
}
