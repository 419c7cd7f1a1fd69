/*
 * Shares a fixed string through ShareHelper with the activity when invoked.
 */
package unnamed

class ShareTextAction(
    private val state: AppState,
    private val text: String
) : Function0<Unit> {
    override fun invoke() = shareText()

    fun shareText() = ShareHelper.shareText(state.activity, text)
}
