package unnamed

/**
 * Text-to-speech of the dictionary screens: play or stop one text, and tell which languages can
 * be spoken.
 */
interface SpeechController {
    // Runs the callback once the engine has started (at once if it already has).
    fun setCallback(callback: () -> Unit)

    fun isPlaying(): Boolean

    fun stop()

    fun play(text: String, languageTag: String)

    fun isValid(languageTag: String): Boolean

    fun destroy()
}
