package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class BlinkingCursorCoroutine(
    private val speechState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Because of this initial wait, the first toggle happens one full interval after start.
        delay(600L)

        // Toggles the flag every 600 ms until the coroutine is cancelled.
        while (true) {
            setSpeechActive(speechState, !isSpeechActive(speechState))
            delay(600L)
        }
    }
}

// The speech flag's accessors: the state holds whether speech is active.
private fun isSpeechActive(state: MutableState<Boolean>): Boolean = state.value

private fun setSpeechActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}
