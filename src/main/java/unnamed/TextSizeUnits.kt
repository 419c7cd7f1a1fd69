/*
 * Wraps the Compose sp extension as a plain call; sp(14) gives 14.sp.
 */
package unnamed

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object TextSizeUnits {
    fun sp(value: Int): TextUnit = value.sp
}
