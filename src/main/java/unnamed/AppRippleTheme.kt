@file:Suppress("DEPRECATION_ERROR") // RippleTheme/rememberRipple: deprecated in compose material 1.7, still working

package unnamed

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Ripple of the compare and edit pages: a grey ripple whatever the content colour.
 */
object AppRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor(): Color = Color.Gray

    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleTheme.defaultRippleAlpha(Color.Gray, lightTheme = true)
}

/** The edit page's name for [AppRippleTheme]. */
val ContrastRippleTheme = AppRippleTheme
