package unnamed

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory

/**
 * The chat page's view model. The chat list is the dictionary history, and translations and GPT
 * questions go through DictionaryViewModel, which does the work.
 */
class ChatViewModel(private val dictionaryViewModel: DictionaryViewModel) {

    // Newest first; the chat list is drawn reversed, so the newest sits next to the input row.
    val messages: SnapshotStateList<DictionaryHistory> get() = dictionaryViewModel.historyRecordsState

    /**
     * Takes the target language before the source. skipConfirm translates the stored message
     * messageId again in place instead of adding a new one.
     */
    fun translate(
        context: Context,
        text: String,
        toLanguage: String,
        fromLanguage: String,
        translatorKind: TranslatorKind,
        skipConfirm: Boolean = false,
        messageId: Long? = null
    ) = dictionaryViewModel.translate(
        context, text, fromLanguage, toLanguage, translatorKind,
        isRetry = skipConfirm, historyId = messageId
    )

    // A question to the GPT chat; the reply card shows once the server answers.
    fun sendGptMessage(text: String) = dictionaryViewModel.askGpt(text)
}

val AppState.chatViewModel: ChatViewModel get() = ChatViewModel(dictionaryViewModel)

// The subscription state the chat reads.
val AppState.subscriptionManager: SubscriptionChecker get() = SubscriptionChecker
