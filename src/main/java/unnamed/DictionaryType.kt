package unnamed

/** LockscreenDictionaryViewModel's name for the word-list level, WordLevel. */
typealias DictionaryType = WordLevel
