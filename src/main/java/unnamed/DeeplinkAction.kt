package unnamed

/**
 * What a link or intent asks the main screen to do. The pager turns to the tab it names, the chat
 * page acts on it.
 */
sealed class DeeplinkAction {

    // Nothing to route.
    object Ignored : DeeplinkAction()

    // endi://com.lorrovia.dictionary/chat?function=scan|dictionary|speech: the CHAT tab.
    // Not a data class: the same link again (Scan after the camera was closed) is a new action.
    class OpenChat(val function: String? = null) : DeeplinkAction()

    // Text to translate in the chat (selected, shared or enlarged text).
    data class ChatWithText(val text: String) : DeeplinkAction()

    // A question for the GPT chat.
    data class ChatRequest(val text: String) : DeeplinkAction()

    // endi://com.lorrovia.dictionary/live and /video: the LIVE tab; onOpen marks the link handled.
    class OpenLive(val onOpen: () -> Unit) : DeeplinkAction()

    // hitranslate://com.zaz.translate/mine (the notification's and the lock screen's link): the ME tab;
    // PAGE_TYPE=301 (the lock screen's) then opens the lock screen settings.
    class OpenMe(val pageType: String?) : DeeplinkAction()

    // hitranslate://com.lorrovia.dictionary.translate/dictionary_result (a card's Expand, the quick
    // translate window's Enlarge): the dictionary result page of these texts and languages.
    class OpenDictionaryResult(
        val sourceText: String,
        val targetText: String?,
        val sourceLanguage: String,
        val targetLanguage: String,
    ) : DeeplinkAction()

    // A saved result to open in the dictionary result page.
    data class OpenResult(
        val resultId: Long,
        val msg: String? = null,
        val sourceText: String? = null,
        val isWordValue: Boolean = false,
    ) : DeeplinkAction()
}
