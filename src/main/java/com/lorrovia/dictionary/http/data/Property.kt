/*
 * Wraps the list of languages detected for one page.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class Property(
    val detectedLanguages: List<DetectedLanguage>
)
