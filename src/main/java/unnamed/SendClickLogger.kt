/*
 * Writes a "devlog" entry for each send click before running the wrapped click action.
 */
package unnamed

class SendClickLogger(
    private val onClick: () -> Unit
) : () -> Unit {
    fun logSendClick() {
        Logger3.log("devlog", "on send click")
        onClick()
    }

    override fun invoke() {
        logSendClick()
    }
}
