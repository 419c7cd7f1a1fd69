/*
 * Predicate used to filter the language list by a typed prefix while dropping repeated language
 * codes. The text it matches is the system name alone, or "system(local)" when the two differ. It
 * records each matched code in a caller-owned set.
 */
package com.lorrovia.translate.language

import unnamed.LanguageInfo
import java.util.Locale

internal class FilterPredicate(private val queryString: String?, val result: HashSet<String>) : (LanguageInfo) -> Boolean {
    override operator fun invoke(item: LanguageInfo) = test(item)
    fun test(language: LanguageInfo): Boolean {
        val languageTag = language.languageCode
        var titleName = Locale.forLanguageTag(languageTag).displayLanguage
        val localTitleName = language.displayNameLocal
        val systemTitleName: String = language.displayNameSystem

        if (systemTitleName == localTitleName) localTitleName?.let { titleName = it } else {
            titleName = "$systemTitleName($localTitleName)"
        }

        // The match ignores case and a null query matches everything, e.g. "ger" matches
        // "German(Deutsch)". The add runs only after a prefix match and returns false for a code
        // already in the set, so a second item with the same code is rejected.
        return titleName.startsWith(queryString ?: "", true) && result.add(languageTag)
    }
}
