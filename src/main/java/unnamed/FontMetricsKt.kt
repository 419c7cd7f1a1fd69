package unnamed

import android.graphics.Paint

/**
 * Font line height from [Paint.FontMetricsInt.ascent] to [Paint.FontMetricsInt.descent].
 */
internal fun Paint.FontMetricsInt.lineHeight(): Int {
    // Ascent is negative above the baseline, so subtracting it adds its size. For example, ascent
    // -20 and descent 5 give 25.
    return descent - ascent
}
