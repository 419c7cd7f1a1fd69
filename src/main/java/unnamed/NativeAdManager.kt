package unnamed

import android.content.Context
import android.view.View

/**
 * Stand-in for the native ad manager the app creates at start; it shows no ad.
 */
class NativeAdManager {
    fun preload(context: Context, placementId: String) {}

    // No ad is ever loaded, so onLoaded is never called.
    fun load(placementId: String, onLoaded: (View) -> Unit) {}

    fun release() {}
}

fun nativeAdManager(context: Context): NativeAdManager = NativeAdManager()
