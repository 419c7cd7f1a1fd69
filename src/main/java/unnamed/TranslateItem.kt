package unnamed

/**
 * One text of a batch translation; translation is filled in by BatchTranslator.
 */
class TranslateItem(
    val sourceLanguage: String?,
    val targetLanguage: String,
    val text: String
) {
    var translation: String? = null

    fun getTranslatedText(): String? = translation
}
