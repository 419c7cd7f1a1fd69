/*
 * Callback for submitted text: it first sets the input mode to text, then clears the speech view
 * model's recognition, in that order.
 */
package unnamed

import androidx.compose.runtime.MutableState

class TextSubmitCallback(
    private val speechViewModel: SpeechViewModel,
    private val modeState: MutableState<InputMode>
) : (String) -> Unit {
    fun onTextSubmitted(value: String) {
        writeInputModeState(modeState, InputMode.Text)
        speechViewModel.clearRecognition()
    }

    override fun invoke(value: String) {
        onTextSubmitted(value)
    }
}
