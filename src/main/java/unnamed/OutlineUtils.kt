package unnamed

import android.view.View
import android.view.ViewOutlineProvider

/**
 * Gives a view an outline provider and clips the view to it.
 */
object OutlineUtils {
    fun applyOutline(provider: ViewOutlineProvider, view: View?) {
        view ?: return
        view.outlineProvider = provider
        view.clipToOutline = true
    }

    fun attach(provider: ViewOutlineProvider, view: View?) = applyOutline(provider, view)
}

fun applyOutline(provider: ViewOutlineProvider, view: View?) = OutlineUtils.applyOutline(provider, view)
