package unnamed

import android.content.res.Resources
import androidx.annotation.DimenRes

/** A dimension resource in pixels. */
object DimenUtils {
    fun getDimen(resources: Resources, @DimenRes id: Int): Float = resources.getDimension(id)
}
