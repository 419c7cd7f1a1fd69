/*
 * Bundles a Sentence, Word and date string; translate is typed Any, so any value fits.
 */
package com.lorrovia.translate.ui.dictionary.converse.word

import androidx.annotation.Keep

@Keep
data class WordSentenceModel(
    var sentence: Sentence? = null,
    var word: Word? = null,
    var date: String? = null,
    var translate: Any? = null
)
