/*
 * Builds a RoundCheckBoxColors from the current Material color scheme, so the colors follow
 * whatever theme is in effect where colors() is called.
 */
package unnamed

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The default colors of [RoundCheckBox], taken from the current Material theme. */
object RoundCheckBoxDefaults {
    /**
     * This is composable because it reads MaterialTheme.colorScheme. Disabled is onSurface at 38%
     * alpha, unchecked is transparent, and the tick uses onPrimary so it contrasts with the
     * primary fill.
     */
    @Composable
    fun colors(): RoundCheckBoxColors = RoundCheckBoxColors(
        checkedColor = MaterialTheme.colorScheme.primary,
        uncheckedColor = Color.Transparent,
        disabledColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        tickColor = MaterialTheme.colorScheme.onPrimary,
        borderColor = MaterialTheme.colorScheme.outline
    )
}
