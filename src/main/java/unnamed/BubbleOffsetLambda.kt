/*
 * Recomputes a crop rectangle whenever a child layout moves, measuring the child relative to a
 * stored root layout.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

class BubbleOffsetLambda(
    private val selectionState: MutableState<LayoutCoordinates?>,
    private val cropState: MutableState<Rect?>
) {
    fun onPositionChanged(childCoordinates: LayoutCoordinates) {
        // If no root coordinates are stored yet, the crop state keeps its previous value.
        ChatScreenComponents.readSelectionState(selectionState)?.let { root ->
            ChatScreenComponents.setCropStateDelegate(cropState, root.localBoundingBoxOf(childCoordinates))
        }
    }
}
