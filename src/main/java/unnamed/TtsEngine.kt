package unnamed

/** Speaks text aloud. */
interface TtsEngine {
    /** Speaks [text] in the language of [languageTag] (BCP 47). */
    fun speak(text: String, languageTag: String)

    /** Runs [onReady] once the engine can speak. */
    fun prepare(onReady: () -> Unit)

    /** Stops speaking and frees the engine. */
    fun destroy()
}
