package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources

/**
 * Screen sizes and system bar heights in pixels, and the display density.
 */
object ScreenMetrics {
    @Volatile
    private var density: Float = Resources.getSystem().displayMetrics.density

    /** Reads the density again, e.g. after a configuration change. */
    fun refresh(context: Context) {
        density = context.resources.displayMetrics.density
    }

    /** Pixels per dp. */
    fun dpScale(): Float = density

    fun getScreenHeight(context: Context): Int = MenuUtils.screenHeight(context)

    fun getStatusBarHeight(context: Context): Int = systemDimen(context, "status_bar_height")

    fun statusBarHeight(context: Context): Int = getStatusBarHeight(context)

    fun getNavigationBarHeight(context: Context): Int = systemDimen(context, "navigation_bar_height")

    // The framework's own dimension of that name, 0 if it has none.
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    private fun systemDimen(context: Context, name: String): Int {
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
