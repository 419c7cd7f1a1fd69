package unnamed

import android.app.Activity
import android.content.Context

/**
 * Stand-in ad loader: there is no ad network, so preloading loads nothing.
 */
class AdLoader private constructor() {

    fun preload(activity: Activity, placementId: String) {}

    companion object {
        private val instance = AdLoader()

        fun getInstance(context: Context): AdLoader = instance
    }
}
