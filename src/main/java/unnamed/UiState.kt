package unnamed

/**
 * The main screen's state as the intents leave it.
 */
sealed class UiState {

    // Nothing handled yet.
    object Initial : UiState()

    // A link for the pager and the chat page.
    data class Deeplink(val action: DeeplinkAction) : UiState()

    // The protocol link arrived while the screen was up: the splash must show first.
    object ProminentDisclosure : UiState()
}

val UiState.deeplinkAction: DeeplinkAction
    get() = (this as? UiState.Deeplink)?.action ?: DeeplinkAction.Ignored
