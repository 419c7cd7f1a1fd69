package unnamed

import android.content.Context

/**
 * Screen measures for windows anchored to the bottom edge.
 */
object ScreenUtil {
    /** Pixels to keep above the bottom edge: the navigation bar's height, 0 when there is none. */
    @JvmStatic
    fun getBottomOffset(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
