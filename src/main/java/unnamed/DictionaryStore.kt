package unnamed

/**
 * Names the dictionary's store (name and version); DictionaryViewModel keeps one.
 */
class DictionaryStore(val name: String, val version: Int)
