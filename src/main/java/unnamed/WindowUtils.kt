package unnamed

import android.view.Window
import androidx.core.view.WindowCompat

/**
 * Sets the status bar icons of a window: dark icons on a light status bar when lightStatusBar.
 */
object WindowUtils {
    fun setupWindow(window: Window, lightStatusBar: Boolean) {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = lightStatusBar
    }

    fun configure(window: Window, lightStatusBar: Boolean) = setupWindow(window, lightStatusBar)
}
