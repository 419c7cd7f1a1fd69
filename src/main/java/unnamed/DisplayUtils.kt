/*
 * Gets the screen width, height and status bar height from MenuUtils and ScreenMetrics. It also
 * checks whether the navigation bar is visible, on API 30 and above.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import androidx.annotation.RequiresApi

/** Screen width in pixels. */
object DisplayUtils {
    fun getScreenWidth(context: Context): Int = MenuUtils.screenWidth(context)
}

fun getScreenWidth(context: Context): Int = MenuUtils.screenWidth(context)

fun getScreenHeight(context: Context): Int = MenuUtils.screenHeight(context)

fun getStatusBarHeight(context: Context): Int = ScreenMetrics.getStatusBarHeight(context)

/** Whether the navigation bar shows in the current window metrics. */
@RequiresApi(Build.VERSION_CODES.R)
fun isNavBarVisible(context: Context): Boolean {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // The insets come from the context's current window metrics, so this is false while the
    // navigation bar is hidden, for example in immersive mode.
    return wm.currentWindowMetrics.windowInsets.isVisible(WindowInsets.Type.navigationBars())
}
