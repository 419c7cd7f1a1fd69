/*
 * TiktokResponse payload: content, srt and cover strings, plus TiktokInfo details.
 */
package com.lorrovia.translate.ui.dictionary.video

import androidx.annotation.Keep

@Keep
data class TiktokData(
    val content: String,
    val srt: String,
    val cover: String,
    val info: TiktokInfo
)
