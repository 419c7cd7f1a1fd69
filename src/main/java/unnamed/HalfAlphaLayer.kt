/*
 * Shared graphics-layer block that sets the layer's alpha to 0.5, drawing its content at half
 * opacity.
 */
package unnamed

import androidx.compose.ui.graphics.GraphicsLayerScope

object HalfAlphaLayer : ((GraphicsLayerScope) -> kotlin.Unit) {
    fun applyHalfAlpha(scope: GraphicsLayerScope) {
        scope.alpha = 0.5f
    }

    override fun invoke(p1: GraphicsLayerScope) {
        applyHalfAlpha(p1)
    }
}
