package unnamed

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

class BubbleOffsetLambda(
    private val selectionState: dd3<LayoutCoordinates?>,
    private val cropState: dd3<Rect?>
) {
    fun onPositionChanged(childCoordinates: LayoutCoordinates) {
        // Nothing is written until selection coordinates exist; the rect is in the root's local
        // space.
        ChatScreenComponents.readSelectionState(selectionState)?.let { root ->
            ChatScreenComponents.setCropStateDelegate(cropState, root.localBoundingBoxOf(childCoordinates))
        }
    }
}
