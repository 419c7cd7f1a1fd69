/*
 * Video reply with a status code, message and nullable TiktokData payload.
 */
package com.lorrovia.translate.ui.dictionary.video

import androidx.annotation.Keep

@Keep
data class TiktokResponse(
    val code: Int,
    val data: TiktokData?,
    val message: String
)
