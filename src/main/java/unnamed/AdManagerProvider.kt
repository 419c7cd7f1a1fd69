package unnamed

import android.app.Activity

/**
 * Stand-in ad manager: binds nothing, so the listener is never told of an ad.
 */
object AdManagerProvider {

    private val noAds = object : AdManager {
        override fun bind(activity: Activity, adUnitId: String) {}

        override fun setListener(adUnitId: String, listener: AdManager.AdListener) {}

        override fun release(adUnitId: String) {}
    }

    fun get(activity: Activity): AdManager = noAds
}
