package unnamed

import kotlinx.coroutines.delay

class DelayedTextModeLambda(
    private val transitionState: dd3<InputMode>
) {
    suspend fun invoke() {
        // Cancelling the caller during this 500 ms wait skips the switch.
        delay(500)
        ChatScreenComponents.writeInputModeState(transitionState, InputMode.Text)
    }
}
