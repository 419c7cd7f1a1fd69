/*
 * Groups an integer code, a message and a SubtitleDetail, all non-null.
 */
package com.lorrovia.translate.ui.dictionary.subtitle

import androidx.annotation.Keep

@Keep
data class Subtitle(
    val code: Int,
    val message: String,
    val data: SubtitleDetail
)
