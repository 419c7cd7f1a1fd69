/*
 * Suspends for 500 ms, then sets the shared input mode to text; cancelling the caller during the
 * wait skips the write.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DelayedTextModeLambda(
    private val transitionState: MutableState<InputMode>
) {
    suspend fun invoke() {
        delay(500)
        writeInputModeState(transitionState, InputMode.Text)
    }
}
