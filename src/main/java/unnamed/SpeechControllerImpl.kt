/*
 * One TextToSpeech instance serves both interfaces: speak and prepare forward to play and
 * setCallback. The init listener marks the engine started, reports success to onInit and runs any
 * callback stored while the engine was starting.
 */
package unnamed

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * SpeechController and TtsEngine over Android's TextToSpeech; onInit gets whether the engine started.
 */
class SpeechControllerImpl(context: Context, private val onInit: (Boolean) -> Unit) : SpeechController, TtsEngine {
    /**
     * Set on init whether or not the engine started well, so setCallback runs callbacks even after
     * a failed start.
     */
    private var started = false
    /**
     * Only one waiting callback is kept; a second setCallback before init replaces the first.
     */
    private var pending: (() -> Unit)? = null
    private val tts: TextToSpeech = TextToSpeech(context) { status ->
        started = true
        onInit(status == TextToSpeech.SUCCESS)
        pending?.invoke()
        pending = null
    }

    override fun setCallback(callback: () -> Unit) {
        if (started) callback() else pending = callback
    }

    override fun isPlaying(): Boolean = tts.isSpeaking

    override fun stop() {
        tts.stop()
    }

    override fun play(text: String, languageTag: String) {
        // The language is set on every call. QUEUE_FLUSH drops anything still being spoken, and
        // the text's hash code serves as the utterance id.
        tts.language = Locale.forLanguageTag(languageTag)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
    }

    override fun speak(text: String, languageTag: String) = play(text, languageTag)

    override fun prepare(onReady: () -> Unit) = setCallback(onReady)

    /**
     * LANG_AVAILABLE and the higher country and variant results count as speakable; missing data
     * and unsupported results do not.
     */
    override fun isValid(languageTag: String): Boolean =
        tts.isLanguageAvailable(Locale.forLanguageTag(languageTag)) >= TextToSpeech.LANG_AVAILABLE

    override fun destroy() {
        tts.shutdown()
    }
}
