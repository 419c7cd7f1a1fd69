package unnamed

/**
 * Language codes that name the same language (old and new ISO codes, script and region forms).
 */
object LanguageGroups {
    val allGroups: Array<Array<String>> = arrayOf(
        arrayOf("zh", "zh-CN", "zh-Hans", "zh-Hans-CN"),
        arrayOf("zh-TW", "zh-Hant", "zh-Hant-TW", "zh-HK"),
        arrayOf("he", "iw"),
        arrayOf("id", "in"),
        arrayOf("yi", "ji"),
        arrayOf("no", "nb", "nn"),
        arrayOf("fil", "tl"),
    )
}
