package unnamed

/**
 * What a link or intent asks the main screen to do. The pager turns to the tab it names, the chat
 * page acts on it.
 */
sealed class DeeplinkAction {

    // Nothing to route.
    object Ignored : DeeplinkAction()

    // endi://com.lorrovia.dictionary/chat?function=scan|dictionary|speech: the CHAT tab.
    data class OpenChat(val function: String? = null) : DeeplinkAction()

    // Text to translate in the chat (selected, shared or enlarged text).
    data class ChatWithText(val text: String) : DeeplinkAction()

    // A question for the GPT chat.
    data class ChatRequest(val text: String) : DeeplinkAction()

    // endi://com.lorrovia.dictionary/live and /video: the LIVE tab; onOpen marks the link handled.
    class OpenLive(val onOpen: () -> Unit) : DeeplinkAction()

    // hitranslate://com.zaz.translate/mine (the notification's and the lock screen's link): the ME tab.
    object OpenMe : DeeplinkAction()

    // A saved result to open in the dictionary result page.
    data class OpenResult(
        val resultId: Long,
        val msg: String? = null,
        val sourceText: String? = null,
        val isWordValue: Boolean = false,
    ) : DeeplinkAction()
}
