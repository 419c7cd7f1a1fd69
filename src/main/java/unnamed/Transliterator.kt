package unnamed

/**
 * Transliteration of a text into the target language's script, shown by the general card in
 * place of a translation. No transliteration table is bundled here, so it finds none and every
 * text is translated.
 */
object Transliterator {
    fun transliterate(text: String, targetLanguage: String?): String? = null
}
