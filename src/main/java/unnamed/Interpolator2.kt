/*
 * Interpolates each Offset coordinate linearly; an f of 0.5 gives the midpoint.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.util.lerp

fun lerp(start: Offset, stop: Offset, f: Float): Offset {
    return Offset(lerp(start.x, stop.x, f), lerp(start.y, stop.y, f))
}
