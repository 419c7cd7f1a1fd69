/*
 * Pairs a code and message with a nullable, mutable list of WordSentenceModel items.
 */
package com.lorrovia.translate.ui.dictionary.converse.word

import androidx.annotation.Keep

@Keep
data class WordSentence(
    var code: Int = 0,
    var data: MutableList<WordSentenceModel>? = null,
    var message: String? = null
)
