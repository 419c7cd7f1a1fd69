/*
 * Three names for one call: each method passes its provider and view unchanged to
 * OutlineUtils.applyOutline, so all three behave alike.
 */
package unnamed

import android.view.View
import android.view.ViewOutlineProvider

/** Another name of [OutlineUtils]. */
object ViewOutlineHelper {
    fun applyOutline(provider: ViewOutlineProvider, view: View?) = OutlineUtils.applyOutline(provider, view)

    fun attach(provider: ViewOutlineProvider, view: View?) = OutlineUtils.applyOutline(provider, view)

    fun setOutlineProvider(provider: ViewOutlineProvider, view: View?) = OutlineUtils.applyOutline(provider, view)
}
