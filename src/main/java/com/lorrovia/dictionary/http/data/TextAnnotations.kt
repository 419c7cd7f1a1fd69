/*
 * Holds one annotation's description, locale and bounding polygon.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class TextAnnotations(
    val description: String,
    val locale: String,
    val boundingPoly: BoundingPoly
)
