/*
 * Holds all recognized text plus its page, block, paragraph breakdown.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class FullTextAnnotation(
    val text: String,
    val pages: List<Pages>
)
