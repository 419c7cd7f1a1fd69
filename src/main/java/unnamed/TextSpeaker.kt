package unnamed

import android.app.Application
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred
import java.util.Locale

/**
 * The app's text-to-speech over Android's TextToSpeech. Calls made before the engine has
 * started wait for it.
 */
object TextSpeaker {
    private var tts: TextToSpeech? = null
    private var ready = CompletableDeferred<Boolean>()

    fun init(app: Application) {
        if (tts != null) return
        ready = CompletableDeferred()
        val started = ready
        tts = TextToSpeech(app) { status -> started.complete(status == TextToSpeech.SUCCESS) }
    }

    // The engine once started, null if it failed to start.
    private suspend fun engine(): TextToSpeech? = if (ready.await()) tts else null

    suspend fun isLanguageAvailable(locale: Locale): Boolean =
        (engine()?.isLanguageAvailable(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE

    suspend fun isSpeaking(): Boolean = engine()?.isSpeaking == true

    suspend fun speak(text: String, locale: Locale) {
        val engine = engine() ?: return
        engine.language = locale
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
    }

    fun stop() {
        tts?.stop()
    }
}
