/*
 * Holds one paragraph's outline box and the words inside it.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class Paragraphs(
    val boundingBox: BoundingPoly,
    val words: List<Word>
)
