/*
 * Runs ML Kit language identification on text, on the IO dispatcher. Each call makes a new
 * identifier client and closes it once its result is in. identifierLanguage reduces the top
 * candidate to a bare language code or null. identifyPossibleLanguages returns every candidate as
 * a map. Both print any exception and then return null or an empty list.
 */
package com.lorrovia.translate.tool

import androidx.annotation.Keep
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import unnamed.DispatcherProvider
import kotlinx.coroutines.withContext
import java.util.Locale

@Keep
suspend fun identifierLanguage(text: String): String? {
  return withContext(DispatcherProvider.io()) {

    var idn: String? = null
    try {
      val identifier = LanguageIdentification.getClient()
      val result = try {
        // Tasks.await blocks the thread until the task finishes, which is why this runs on the IO
        // dispatcher. The finally block closes the client even when await throws.
        Tasks.await(identifier.identifyPossibleLanguages(text))
      } finally {
        identifier.close()
      }
      val target = result.firstOrNull()
      val tag = target?.languageTag
      // "und" is ML Kit's tag for an undetermined language and becomes null. Any other tag keeps
      // only its language part, so "zh-Hant" gives "zh".
      idn = if (tag != null && tag != "und") {
        val locale = Locale.forLanguageTag(tag)
        locale.language
      } else {
        null
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return@withContext idn
  }
}

@Keep
suspend fun identifyPossibleLanguages(text: String): List<Map<String, Any>> {
  return withContext(DispatcherProvider.io()) {
    val data = ArrayList<Map<String, Any>>()

    try {
      val identifier = LanguageIdentification.getClient()
      val result = try {
        Tasks.await(identifier.identifyPossibleLanguages(text))
      } finally {
        identifier.close()
      }
      result.forEach { language ->

        val locale = Locale.forLanguageTag(language.languageTag)

        // Each candidate becomes a map with its bare language code, its confidence and the
        // language's display name in the device's default locale. For example, "en" gives
        // "English" on an English device.
        data.add(
          mapOf(
            Pair("languageTag", locale.language),
            Pair("confidence", language.confidence),
            Pair(
              "languageDisplayName",
              Locale.forLanguageTag(locale.language).displayLanguage
            ),
          )
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
      // An exception can be thrown partway through the loop, so the list is cleared to avoid
      // returning a partial result.
      data.clear()
    }
    return@withContext data
  }
}
