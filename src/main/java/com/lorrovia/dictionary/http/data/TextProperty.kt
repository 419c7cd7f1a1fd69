package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

/**
 * Languages detected for an OCR symbol.
 */
@Keep
data class TextProperty(
    val detectedLanguages: List<DetectedLanguage>?
)
