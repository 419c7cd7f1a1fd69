/*
 * Payload of TranslateResponse.data: a source string plus a list of texts.
 */
package com.lorrovia.translate.ui.dictionary.translate

import androidx.annotation.Keep

@Keep
data class Data(
    val source: String,
    val texts: List<String>
)
