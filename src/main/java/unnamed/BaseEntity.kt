package unnamed

/** The word fields a lock-screen word row shares. */
abstract class BaseEntity(
    open val def: String?,
    open val pos: String?,
    open val pron: String?,
    open val word: String,
    open val sourceLanguage: String,
    open val targetLanguage: String?,
    open val translation: String?,
    open val isFavorite: Boolean,
    open val isRead: Boolean,
    open val isShown: Boolean,
)
