/*
 * Translate reply with code, message, engine and a nullable Data payload.
 */
package com.lorrovia.translate.ui.dictionary.translate

import androidx.annotation.Keep

@Keep
data class TranslateResponse(
    val code: Int,
    val message: String,
    val engine: String,
    val data: Data?
)
