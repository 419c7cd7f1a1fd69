/*
 * Lays out children at absolute positions and sizes supplied by a callback that is read during
 * measurement. Entry i of the list governs child i. A null entry leaves that child unmeasured and
 * unplaced, and a null list places nothing.
 */
package unnamed

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import kotlin.math.floor
import kotlin.math.roundToInt

class PlacementMeasurePolicy(
    val placements: () -> List<PlacementData?>?
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val placements: List<PlacementData?>? = this@PlacementMeasurePolicy.placements()
        // Width and height are floored and used only as maximums, so a 10.7 by 5.2 entry allows at
        // most 10 by 5 px. Positions are rounded, so an x of 3.5 becomes 4. The list must not be
        // longer than measurables.
        val placeables: List<Pair<Placeable, IntOffset>>? = placements?.mapIndexedNotNull { i, placementData ->
            placementData?.let { placement ->
                measurables[i].measure(
                    Constraints(
                        maxWidth = floor(placement.width).toInt(),
                        maxHeight = floor(placement.height).toInt()
                    )
                ) to IntOffset(placement.x.roundToInt(), placement.y.roundToInt())
            }
        }

        // Reports maxWidth and maxHeight as its own size, so the incoming constraints must be
        // bounded.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeables?.forEach { (placeable, offset) ->
                placeable.place(offset)
            }
        }
    }
}
