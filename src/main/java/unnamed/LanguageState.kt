package unnamed

/**
 * The languages offered for screen translation, filled from the app's language list.
 */
class LanguageState {
    private val sourceItems: ArrayList<LanguageItem> by lazy { toItems() }
    private val targetItems: ArrayList<LanguageItem> by lazy { toItems() }

    fun getSourceLanguages(): ArrayList<LanguageItem> = sourceItems

    fun getTargetLanguages(): ArrayList<LanguageItem> = targetItems

    companion object {
        // Codes only, e.g. to check a default language against the list.
        fun sourceLanguages(): List<String> = getAllLanguages().map { it.code }

        fun targetLanguages(): List<String> = getAllLanguages().map { it.code }

        private fun toItems(): ArrayList<LanguageItem> =
            getAllLanguages().mapTo(ArrayList()) { LanguageItem(it.code, it.name) }
    }
}
