package unnamed

class TextSubmitCallback(
    private val speechViewModel: SpeechViewModel,
    private val modeState: dd3
) : (String) -> Unit {
    /**
     * Same mode switch as TextModeAction, followed by clearing speech recognition.
     */
    fun onTextSubmitted(value: String) {
        writeInputModeState(modeState, InputMode.Text)
        speechViewModel.clearRecognition()
    }

    override fun invoke(value: String) {
        onTextSubmitted(value)
    }
}
