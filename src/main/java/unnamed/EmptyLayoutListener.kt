package unnamed

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * No-op update callback for the camera AndroidView.
 */
internal object EmptyLayoutListener : (ConstraintLayout) -> Unit {
    /**
     * Does nothing, because all view wiring happens in the AndroidView factory.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") layout: ConstraintLayout) {}
}
