/*
 * Lays out the child at its own measured size but reports at least the given DpSize, centring the
 * child in any extra space. Equality and hash depend only on that size.
 */
package unnamed

import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import kotlin.math.max
import kotlin.math.roundToInt

class CenterAlignModifier(
    private val size: DpSize
) : LayoutModifier {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        // Its own size
        val width = max(placeable.width, size.width.roundToPx())
        // Each axis takes the larger of the child's size and the minimum in pixels, so a 30px-wide
        // child with a 48px minimum gives a width of 48.
        val height = max(placeable.height, size.height.roundToPx())

        return layout(width, height) {
            // The offset is half the free space, rounded, so 18px free gives 9. placeRelative
            // mirrors x in right-to-left layouts.
            val x = ((width - placeable.width) / 2f).roundToInt()
            val y = ((height - placeable.height) / 2f).roundToInt()
            placeable.placeRelative(x, y)
        }
    }

    override fun equals(other: Any?): Boolean {
        val o = other as? CenterAlignModifier ?: return false
        return size == o.size
    }

    override fun hashCode(): Int {
        return size.hashCode()
    }
}
