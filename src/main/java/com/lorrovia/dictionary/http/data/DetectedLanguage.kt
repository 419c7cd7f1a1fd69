/*
 * Pairs a language code with the confidence reported for it.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class DetectedLanguage(
    val languageCode: String,
    val confidence: Float
)
