package unnamed

/**
 * One language of the picker wheels: its code and the name shown.
 */
class LanguageItem(val code: String?, val displayName: String?)
