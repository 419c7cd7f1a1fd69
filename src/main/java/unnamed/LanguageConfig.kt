/*
 * Returns a fixed list of codes the photo OCR reads, with bare and regional forms such as "zh" and
 * "zh-TW".
 */
package unnamed

/**
 * Languages the photo OCR can read.
 */
object LanguageConfig {
    private val OCR_LANGUAGES = listOf(
        "en", "zh", "zh-CN", "zh-TW", "ja", "ko", "fr", "de", "es", "it", "pt", "ru", "ar", "hi",
        "id", "ms", "th", "vi", "tr", "nl", "pl", "sv", "da", "fi", "no", "cs", "el", "he", "hu",
        "ro", "uk", "bn", "fa", "fil", "ur"
    )

    fun supportedSourceLanguages(): List<String> = OCR_LANGUAGES
}
