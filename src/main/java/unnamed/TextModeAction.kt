package unnamed

class TextModeAction(
    private val modeState: dd3
) : () -> Unit {
    /**
     * Only switches the mode to Text; unlike TextSubmitCallback, nothing is cleared.
     */
    fun selectTextMode() {
        writeInputModeState(modeState, InputMode.Text)
    }

    override fun invoke() {
        selectTextMode()
    }
}
