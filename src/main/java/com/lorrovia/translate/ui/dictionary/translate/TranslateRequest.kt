/*
 * Translate request body: a target named by to, and the texts to send.
 */
package com.lorrovia.translate.ui.dictionary.translate

import androidx.annotation.Keep

@Keep
data class TranslateRequest(
    val to: String,
    val texts: List<String>
)
