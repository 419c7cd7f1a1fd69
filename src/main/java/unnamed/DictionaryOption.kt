package unnamed

/** LockscreenDictionaryViewModel's name for a word-list row, WordItem. */
typealias DictionaryOption = WordItem
