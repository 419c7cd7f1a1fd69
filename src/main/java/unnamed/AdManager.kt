package unnamed

import android.app.Activity
import android.view.View

/**
 * Native ad slots by ad unit id. The stand-in (AdManagerProvider) has no ad network and shows no ad.
 */
interface AdManager {

    fun bind(activity: Activity, adUnitId: String)

    fun setListener(adUnitId: String, listener: AdListener)

    fun release(adUnitId: String)

    interface AdListener {
        fun onAdReady(adView: View?)
    }
}
