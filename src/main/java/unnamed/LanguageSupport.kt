package unnamed

/**
 * Supported language codes by use. Type 4 is the photo OCR (camera) list, the only one asked for.
 */
object LanguageSupport {
    fun getLanguages(type: Int): List<String> = LanguageConfig.supportedSourceLanguages()
}
