/*
 * Groups flat text annotations with the full nested text hierarchy.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class OcrData(
    val textAnnotations: List<TextAnnotations>,
    val fullTextAnnotation: FullTextAnnotation
)
