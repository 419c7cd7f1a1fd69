package unnamed

import android.content.Context
import androidx.preference.PreferenceManager
import com.lorrovia.dictionary.translate.R

// The overlay translation style ("simple", "general", "speech"), kept where ClipboardHelper reads it.

fun saveStyle(context: Context, style: String) {
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
        .putString("key_translate_style", style).apply()
}

/** The index of the saved style in translate_result_style_entry_values; 0 when unknown. */
fun loadStyleIndex(context: Context): Int {
    val style = ClipboardHelper.getTranslateStyle(context)
    return context.resources.getStringArray(R.array.translate_result_style_entry_values).indexOf(style).coerceAtLeast(0)
}
