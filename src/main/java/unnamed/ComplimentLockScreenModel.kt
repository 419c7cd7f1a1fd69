package unnamed

/**
 * The closing page after the word cards, with its background image.
 */
data class ComplimentLockScreenModel(val imageUri: String?) : LockScreenModel
