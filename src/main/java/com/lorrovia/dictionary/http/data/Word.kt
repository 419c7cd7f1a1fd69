package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

/**
 * An OCR word: its symbols (characters) in reading order.
 */
@Keep
data class Word(
    val symbols: List<Symbol>?
)
