package unnamed

import androidx.annotation.StringRes

/**
 * A word list of the lock-screen settings: its title, its level, whether the lock screen is on
 * (isCovered) and whether it is the chosen list (isChecked).
 */
class WordItem(
    @StringRes val titleRes: Int,
    val dictionary: WordLevel,
    var isCovered: Boolean,
    var isChecked: Boolean,
)
