/*
 * Holds one word entry; every field is a nullable string defaulting to null.
 */
package com.lorrovia.translate.ui.dictionary.converse.word

import androidx.annotation.Keep

@Keep
data class Word(
    var word: String? = null,
    var pron: String? = null,
    var pos: String? = null, // 词性
    var def: String? = null, // 释义
    var example: String? = null
)
