package com.lorrovia.camera.translate.ocr.result

import android.graphics.Rect

import androidx.annotation.Keep

/**
 * Rect is mutable; changing it alters this block's equals and hashCode.
 */
@Keep
data class Block(
    val text: String,
    val rect: Rect
)
