/*
 * Action that switches the input mode state to text whenever it is invoked, whatever the current
 * mode.
 */
package unnamed

import androidx.compose.runtime.MutableState

class TextModeAction(
    private val modeState: MutableState<InputMode>
) : () -> Unit {
    fun selectTextMode() {
        writeInputModeState(modeState, InputMode.Text)
    }

    override fun invoke() {
        selectTextMode()
    }
}
