package unnamed

import androidx.compose.ui.geometry.Offset as Point2
import androidx.compose.ui.util.lerp

/**
 * Applies the scalar lerp to x and y independently with the same fraction.
 */
fun lerp(start: Point2, stop: Point2, f: Float): Point2 {
    return Point2(lerp(start.x, stop.x, f), lerp(start.y, stop.y, f))
}
