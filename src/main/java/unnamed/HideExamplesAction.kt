package unnamed

import androidx.compose.runtime.MutableState

/**
 * Closes the chat's examples card.
 */
class HideExamplesAction(
    private val shownState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        shownState.value = false
    }
}
