/*
 * Holds one block's outline box and the paragraphs inside it.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class ResponseBlock(
    val boundingBox: BoundingPoly,
    val paragraphs: List<Paragraphs>
)
