/*
 * Holds one recognized symbol's text, its properties and outline box.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class Symbol(
    val property: TextProperty,
    val boundingBox: BoundingPoly,
    val text: String
)
