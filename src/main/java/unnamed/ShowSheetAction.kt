/*
 * Click handler that passes true to setMenuExpanded for the given flag, the counterpart of
 * HideSheetAction.
 */
package unnamed

import androidx.compose.runtime.MutableState

class ShowSheetAction(
    private val inputState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = showSheet()

    fun showSheet() = setMenuExpanded(inputState, true)
}
