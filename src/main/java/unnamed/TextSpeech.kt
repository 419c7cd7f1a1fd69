package unnamed

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.blankj.utilcode.util.Utils
import java.util.Locale

/**
 * Text-to-speech of the overlay cards over Android's TextToSpeech, with a progress listener for
 * the word highlight. The engine starts on first use; a speak call made before it has started
 * is spoken once it has.
 */
object TextSpeech {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: (() -> Unit)? = null
    private var listener: UtteranceProgressListener? = null

    private fun engine(): TextToSpeech = tts ?: TextToSpeech(Utils.getApp()) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) pending?.invoke()
        pending = null
    }.also { tts = it }

    // Starts the engine ahead of the first speak call.
    fun start() {
        engine()
    }

    val isSpeaking: Boolean get() = ready && tts?.isSpeaking == true

    // Until the engine has started a language counts as supported; speak checks it again then.
    fun isLanguageSupported(locale: Locale): Boolean {
        val engine = engine()
        return !ready || engine.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE
    }

    fun setListener(listener: UtteranceProgressListener?) {
        this.listener = listener
        tts?.setOnUtteranceProgressListener(listener)
    }

    // False when the engine refuses the text.
    fun speak(text: String, locale: Locale): Boolean {
        val engine = engine()
        if (!ready) {
            pending = { speakNow(engine, text, locale) }
            return true
        }
        return speakNow(engine, text, locale)
    }

    private fun speakNow(engine: TextToSpeech, text: String, locale: Locale): Boolean {
        if (engine.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) return false
        engine.language = locale
        engine.setOnUtteranceProgressListener(listener)
        return engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString()) == TextToSpeech.SUCCESS
    }

    fun stop() {
        pending = null
        if (ready) tts?.stop()
    }
}
