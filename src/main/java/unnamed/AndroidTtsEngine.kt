package unnamed

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * [TtsEngine] over Android's TextToSpeech; [onInit] gets whether the engine started.
 */
class AndroidTtsEngine(context: Context, private val onInit: (Boolean) -> Unit) : TtsEngine {

    private var ready = false
    private var pending: (() -> Unit)? = null

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        onInit(ready)
        if (ready) {
            pending?.invoke()
        }
        pending = null
    }

    override fun speak(text: String, languageTag: String) {
        tts.language = Locale.forLanguageTag(languageTag)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
    }

    override fun prepare(onReady: () -> Unit) {
        if (ready) onReady() else pending = onReady
    }

    override fun destroy() {
        tts.stop()
        tts.shutdown()
    }
}
