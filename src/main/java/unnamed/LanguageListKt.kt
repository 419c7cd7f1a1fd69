package unnamed

import android.content.Context
import android.content.SharedPreferences

// The language lists of LanguageKt: each index keeps its recently used language tags, newest
// first, as one comma-separated string.

fun getLanguagePreferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("prefer_language", Context.MODE_PRIVATE)

fun getLanguageKey(index: Int): String = "key_language_list_$index"

fun getLanguageList(context: Context, index: Int): List<String> {
    val value = getLanguagePreferences(context).getString(getLanguageKey(index), null)
    return value?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
}
