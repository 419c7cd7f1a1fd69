/*
 * Wraps the single desc string held in TiktokData's info field.
 */
package com.lorrovia.translate.ui.dictionary.video

import androidx.annotation.Keep

@Keep
data class TiktokInfo(
    val desc: String
)
