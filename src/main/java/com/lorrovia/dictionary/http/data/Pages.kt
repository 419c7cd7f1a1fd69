/*
 * Describes one page's width, height, detected languages and text blocks.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class Pages(
    val width: Int,
    val height: Int,
    val property: Property,
    val blocks: List<ResponseBlock>
)
