/*
 * Copies a fixed string to the clipboard through the activity when invoked.
 */
package unnamed

class CopyTextAction(
    private val state: AppState,
    private val text: String
) : Function0<Unit> {
    override fun invoke() = copyText()

    fun copyText() {
        state.activity.copyTextToClipboard(text = text)
    }
}
