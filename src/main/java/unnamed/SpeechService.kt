package unnamed

import android.content.Context

/**
 * One speech recognizer (GoogleRecognitionHelper or LongSpeechRecognizer). The first transcript
 * goes to doOnTranslated, the session's list to doOnCandidates, partial text to doOnPartialMsg.
 */
interface SpeechService {
    suspend fun start(
        context: Context,
        firstLanguageTag: String,
        secondLanguageTag: String?,
        disableLongSpeech: Boolean,
        doOnTranslated: ((TranslationResult) -> Unit)?,
        doOnCandidates: ((ArrayList<TranslationResult>) -> Unit)?,
        doOnPartialMsg: ((String) -> Unit)?
    )

    suspend fun stop(context: Context?)

    fun release()
}

// SpeechViewModel's name for the same recognizer.
typealias SpeechEngine = SpeechService

// A recognized text with its language code (null when unknown).
typealias TranslationResult = Pair<String?, String>
