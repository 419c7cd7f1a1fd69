/*
 * Wraps a scrollable state, forwarding scrolling, raw deltas and the in-progress flag to it.
 * canScrollBackward and canScrollForward are answered from the shared scroller position, comparing
 * its offset against 0 and its maximum. Both answers are derived states, so readers are notified
 * only when the boolean flips.
 */
package unnamed

import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.derivedStateOf

internal class ScrollableStateDelegate(
    val scrollableState: androidx.compose.foundation.gestures.ScrollableState,
    scrollerPosition: TextFieldScrollerPosition
) : androidx.compose.foundation.gestures.ScrollableState {
    override suspend fun scroll(scrollPriority: androidx.compose.foundation.MutatePriority, block: suspend ScrollScope.() -> Unit) = scrollableState.scroll(scrollPriority, block)
    override val isScrollInProgress: Boolean get() = scrollableState.isScrollInProgress
    val canScrollBackwardState = derivedStateOf {
        scrollerPosition.offset > 0f
    }
    override fun canScrollBackward(): Boolean = canScrollBackwardState.value

    val canScrollForwardState = derivedStateOf {
        // At offset 100 with maximum 100, forward scrolling reports false.
        scrollerPosition.offset < scrollerPosition.maximum
    }
    override fun canScrollForward(): Boolean = canScrollForwardState.value

    override fun dispatchRawDelta(delta: Float): Float = scrollableState.dispatchRawDelta(delta)
}
