package unnamed

/**
 * The lock screen's word lists. The key is the list's dictionaryName in the word table, and the
 * level code kept in the preferences.
 */
enum class WordLevel(val dictionaryName: String) {
    DEFAULT("default"),
    IELTS_CORE("ielts_core"),
    TOEFL_CORE("toefl_core"),
    BEGINNER("beginner"),
    ELEMENTARY("elementary"),
    ADVANCED("advanced"),
    IELTS_ALL("ielts_all"),
    TOEFL_ALL("toefl_all");

    val key: String get() = dictionaryName

    fun key(): String = dictionaryName

    fun code(): String = dictionaryName
}
