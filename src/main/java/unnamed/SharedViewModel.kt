/*
 * Maps each intent the main screen receives to a UiState held in a StateFlow. A link equal to
 * ProtocolLink.uri() shows the disclosure. A result id or a known path segment becomes a Deeplink
 * action. Anything else leaves the state unchanged. The screen collects stateFlow and acts on the
 * current value.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Turns the intents that reach the main screen into its UiState.
 */
class SharedViewModel : ViewModel() {

    /**
     * Starts at Initial. A StateFlow does not emit when it is set to an equal value, so an
     * identical action reaches collectors again only after consume has reset the state in between.
     */
    private val state = MutableStateFlow<UiState>(UiState.Initial)

    fun stateFlow(): Flow<UiState> = state

    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // The tab-direction broadcast carries its link in the "_data_" extra.
        val uri = intent.data ?: intent.getStringExtra("_data_")?.let { Uri.parse(it) }
        // Checked before every other route, so the disclosure link wins even when the intent also
        // carries a result id.
        if (uri == ProtocolLink.uri()) {
            state.value = UiState.ProminentDisclosure
            return
        }
        // Null means the intent matched no route; the state keeps its last value.
        val action = actionOf(intent, uri) ?: return
        state.value = UiState.Deeplink(action)
    }

    // Once a link has been followed the state goes back, so it is not followed twice.
    private fun consume() {
        state.value = UiState.Initial
    }

    private fun actionOf(intent: Intent, uri: Uri?): DeeplinkAction? {
        // -1 is the default for a missing extra, so any id from 0 up opens the result page. The
        // message, source text and word flag are optional.
        val resultId = intent.getLongExtra(KEY_RESULT_ID, -1L)
        if (resultId >= 0) {
            return DeeplinkAction.OpenResult(
                resultId,
                intent.getStringExtra("msg"),
                intent.getStringExtra("sourceText"),
                intent.getBooleanExtra("isWordValue", false)
            )
        }
        // Every route below reads the link's path, so without a link an intent with no result id
        // is ignored.
        if (uri == null) return null
        // The text is taken from the first present source: the system text-selection extra, then
        // the sourceText extra, then the sourceText and text query parameters. For example, a link
        // ending in ?text=hi with no extras gives hi.
        val text = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
            ?: intent.getStringExtra("sourceText")
            ?: uri.queryOrNull("sourceText")
            ?: uri.queryOrNull("text")
        // dictionary_result needs text and both language extras, otherwise it yields null. The
        // chat-like segments open chat, seeded with the text when it is not blank. live and video
        // pass consume so the screen can reset the state, and mine forwards PAGE_TYPE.
        return when (uri.lastPathSegment) {
            "dictionary_result" -> DeeplinkAction.OpenDictionaryResult(
                text ?: return null, intent.getStringExtra("targetText"),
                intent.getStringExtra("sourceLanguage") ?: return null,
                intent.getStringExtra("targetLanguage") ?: return null
            )
            "chat", "dictionary", "dictionary_details", "dictionaryv2" -> {
                // The function query parameter wins; otherwise the segment itself is used, so a
                // link ending in /dictionary with no parameter gives dictionary.
                val function = uri.queryOrNull("function") ?: uri.lastPathSegment
                if (text.isNullOrBlank()) DeeplinkAction.OpenChat(function) else DeeplinkAction.ChatWithText(text)
            }
            "live", "video" -> DeeplinkAction.OpenLive(::consume)
            "mine" -> DeeplinkAction.OpenMe(uri.queryOrNull("PAGE_TYPE"))
            else -> null
        }
    }

    /**
     * getQueryParameter throws on opaque URIs such as mailto: links, so those yield null here
     * instead.
     */
    private fun Uri.queryOrNull(name: String): String? =
        if (isHierarchical) getQueryParameter(name) else null

    companion object {
        // The result id key of DictionaryTranslateResultActivity.
        const val KEY_RESULT_ID = "key_result_id"
    }
}
