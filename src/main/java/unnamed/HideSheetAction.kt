/*
 * Click handler that passes false to setMenuExpanded for the given flag; ShowSheetAction passes
 * true.
 */
package unnamed

import androidx.compose.runtime.MutableState

class HideSheetAction(
    private val inputState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = hideSheet()

    fun hideSheet() = setMenuExpanded(inputState, false)
}
