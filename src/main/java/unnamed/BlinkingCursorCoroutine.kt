package unnamed

class BlinkingCursorCoroutine(
    private val speechState: dd3
) : suspend (ip0) -> Unit {
    override suspend fun invoke(scope: ip0) {
        // Because of this initial wait, the first toggle happens one full interval after start.
        vw0.a(600L)

        // Toggles the flag every 600 ms until the coroutine is cancelled.
        while (true) {
            setSpeechActive(speechState, !isSpeechActive(speechState))
            vw0.a(600L)
        }
    }
}
