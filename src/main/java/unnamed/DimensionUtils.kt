/*
 * Reads dimension resources as pixel floats, from Resources or from a fragment.
 */
package unnamed

import android.content.res.Resources
import androidx.annotation.DimenRes
import androidx.fragment.app.Fragment

/** A dimension resource in pixels. */
object DimensionUtils {
    fun getDimension(resources: Resources, @DimenRes id: Int): Float = resources.getDimension(id)
}

fun Resources.dimenOf(@DimenRes id: Int): Float = getDimension(id)

/**
 * Fragment.resources throws when the fragment is not attached.
 */
fun Fragment.getFloat(@DimenRes id: Int): Float = resources.getDimension(id)
