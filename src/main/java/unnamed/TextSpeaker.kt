package unnamed

import android.app.Application
import java.util.Locale

/**
 * The speech page's name for the app's text-to-speech, TextSpeech (one engine for the app), in the
 * call forms that page uses.
 */
object TextSpeaker {
    fun init(app: Application) = TextSpeech.start()

    suspend fun isLanguageAvailable(locale: Locale): Boolean = TextSpeech.isLanguageSupported(locale)

    suspend fun isSpeaking(): Boolean = TextSpeech.isSpeaking

    suspend fun speak(text: String, locale: Locale) {
        TextSpeech.speak(text, locale)
    }

    fun stop() = TextSpeech.stop()
}
