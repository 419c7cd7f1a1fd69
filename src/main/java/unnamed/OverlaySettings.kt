package unnamed

import android.content.Context

object OverlaySettings {
    /** Whether the floating bubble is showing now. */
    fun isOverlayFeatureEnabled(context: Context): Boolean = FloatingWindowUtils.isOverlayFeatureEnabled(context)
}
