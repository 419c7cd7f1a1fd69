package unnamed

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * dp to px with the system display density.
 */
object DimensUtils {
    fun dp(value: Float): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()
}

// A dp value in Int form; .px turns it into pixels.
val Int.dpX: Float get() = toFloat()

val Float.px: Float get() = this * Resources.getSystem().displayMetrics.density
