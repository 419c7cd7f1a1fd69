/*
 * Holds one English sentence and its author, both optional and mutable.
 */
package com.lorrovia.translate.ui.dictionary.converse.word

import androidx.annotation.Keep

@Keep
data class Sentence(
    var en: String? = null,
    var author: String? = null
)
