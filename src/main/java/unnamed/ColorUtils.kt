/*
 * Resolves colour resources to ARGB ints through ContextCompat, with or without a replaced alpha;
 * the short names forward to the long ones.
 */
package unnamed

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Colors read from resources, optionally with an alpha (0..1) applied.
 */
object ColorUtils {
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun color(context: Context, @ColorRes id: Int): Int = getColor(context, id)

    fun getColorWithAlpha(context: Context, @ColorRes id: Int, alpha: Float): Int {
        // Alpha is clamped, then scaled and truncated: 0.5 gives 127, and 1.5 gives 255.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return androidx.core.graphics.ColorUtils.setAlphaComponent(getColor(context, id), a)
    }

    fun withAlpha(context: Context, @ColorRes id: Int, alpha: Float): Int = getColorWithAlpha(context, id, alpha)
}
