package unnamed

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lorrovia.dictionary.translate.R

/**
 * The overlay translation modes of the LIVE tab, in the order of the style entries (0, 1, 2).
 */
enum class BuiltinMode(@DrawableRes val icon: Int, @StringRes val title: Int, @StringRes val description: Int) {
    Simple(R.drawable.ic_live_mode_simple, R.string.live_mode_simple_title, R.string.live_mode_simple_description),
    General(R.drawable.ic_live_mode_general, R.string.live_mode_general_title, R.string.live_mode_general_description),
    Speech(R.drawable.ic_live_mode_speech, R.string.live_mode_speech_title, R.string.live_mode_speech_description),
}
