package unnamed

import android.content.Context
import android.provider.Settings

object OverlayChecker {

    /**
     * Whether the app may draw over other apps (SYSTEM_ALERT_WINDOW).
     */
    fun isGranted(context: Context): Boolean = Settings.canDrawOverlays(context)
}
