/*
 * Picks language tags either from the device locale list or from comma-separated lists kept in
 * SharedPreferences, each list addressed by an integer index. The suspend resolvers read a list on
 * Dispatchers.IO. When the list is empty they fall back to English or the device language, write
 * that fallback through saveLanguageAsync, and then apply it with setTextLanguageTag or
 * setEditTextLanguageTag. saveLanguageAsync hands the write to prependLanguage in GlobalScope, so
 * a read that follows at once may not see it yet.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.core.os.LocaleListCompat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// the arguments are ignored; English is always returned
fun getEnglishTag(current: String? = null, index: Int = 1, fallback: String? = null): String = Locale.ENGLISH.language

fun getDeviceLanguage(): String {
  val localeList = LocaleListCompat.getDefault()
  // When the default locale is English, the second entry of the locale list is used instead, or
  // Chinese if there is none; for example [en, fr] gives "fr", [en] gives "zh" and [de, en] gives
  // "de".
  val defaultLanguage = if (Locale.getDefault().language == Locale.ENGLISH.language) {
    (if (localeList.size() > 1) localeList.get(1)?.language else Locale.CHINESE.language) ?: Locale.CHINESE.language
  } else {
    Locale.getDefault().language
  }
  return defaultLanguage
}

// the arguments are ignored; English is always returned
fun getEnglishLanguage(current: String? = null, index: Int = 1, fallback: String? = null): String = Locale.ENGLISH.language
private fun getDefaultLanguage() = getDeviceLanguage()
fun Context.getSavedLanguage() = getLanguageList(this, 7).firstOrNull() ?: getEnglishTag()
fun Context.getSavedFallbackLanguage() = getLanguageList(this, 8).firstOrNull() ?: getDeviceLanguage()

// first entry that differs from current, otherwise the first entry
private fun findLanguageOrFirst(languages: List<String>, current: String?): String {
  // The list must not be empty, since first() throws; ["en", "fr"] with current "en" gives "fr",
  // while ["en"] with current "en" gives "en" back.
  return if (current != null) languages.find { it != current } ?: languages.first() else languages.first()
}

fun getSystemLanguageAt(index: Int = 0): String {
  val defaultLanguage = if (index == 0) Locale.ENGLISH.language else "hi"
  val localeList = LocaleListCompat.getDefault()
  if (localeList.size() > index) {
    val second = localeList.get(index)?.language ?: defaultLanguage
    // An entry is returned only when getSupportedLanguages() lists it; otherwise the per-index
    // default applies.
    if (getSupportedLanguages().contains(second)) {
      return second
    }
  }
  return defaultLanguage
}

fun Context.getSavedLanguageOrEnglish() = getLanguageList(this, 14).firstOrNull() ?: Locale.ENGLISH.language
fun Context.getSavedLanguageOrDevice() = getLanguageList(this, 13).firstOrNull() ?: getDeviceLanguage()

suspend fun resolveLanguage(context: Context, current: String? = null): String {
  return withContext(Dispatchers.IO) {
    val list: List<String> = getLanguageList(context, 3)
    
    if (list.isEmpty()) return@withContext run {
      val result = getEnglishLanguage(current)
      context.saveLanguageAsync(3, result)
      context.setTextLanguageTag(result)
      result
    }
    
    return@withContext findLanguageOrFirst(list, current).let { tag ->
      return@let if (tag == current) {
        run {
          val result = getEnglishLanguage(current, 0)
          context.saveLanguageAsync(3, result)
          result
        }
      } else tag
    }.also {
      context.setTextLanguageTag(it)
    }
  }
}

suspend fun resolveFirstLanguage(context: Context): String {
  return withContext(Dispatchers.IO) {
    val list: List<String> = getLanguageList(context, 4)
    
    return@withContext if (list.isEmpty()) {
      getDefaultLanguage().also {
        context.saveLanguageAsync(4, it)
        context.setEditTextLanguageTag(it)
      }
    } else {
      list.first().also {
        context.setEditTextLanguageTag(it)
      }
    }
  }
}

/**
 * index is wrapped in a one-element list for prependLanguage; the returned Job lets a caller wait
 * until the edit has been queued.
 */
fun Context.saveLanguageAsync(index: Int = 1, languageTag: String, now: Boolean = true): Job = run {
  GlobalScope.launch { prependLanguage(mutableListOf(index), languageTag) }
}

fun Context.prependLanguage(list: List<Int>, languageTag: String) {
  val languagePrefs: SharedPreferences = getLanguagePreferences(this)
  languagePrefs.edit().apply {
    list.forEach { to ->
      val key = getLanguageKey(to)
      val string: String? = languagePrefs.getString(key, null)
      
      // Each key keeps the tag at the front without duplicates: "fr,en" with "fr" stays as is;
      // "en,fr,de" with "fr" finds ",fr," at 2, removes ",fr" to get "en,de" and becomes
      // "fr,en,de"; and "en" with "de" becomes "de,en".
      val value = if (TextUtils.isEmpty(string)) languageTag else run {
        when {
          string != null && (string == languageTag || string.startsWith("$languageTag,")) -> string
          // Whole entries only, so "zh" does not match "zh-TW".
          string != null && "$string,".contains(",$languageTag,") -> languageTag + "," + ("$string,".indexOf(",$languageTag,") + 1).let { index -> string.removeRange(index - 1, languageTag.length + index) }
          else -> "$languageTag,$string"
        }
      }
      
      putString(key, value)
    }
    
    // All keys go into one edit, and apply() commits it in the background.
    apply()
  }
}
