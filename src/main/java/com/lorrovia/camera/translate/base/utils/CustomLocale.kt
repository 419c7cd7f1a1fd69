/*
 * Pairs a language tag with a display label; toString returns only the label.
 */
package com.lorrovia.camera.translate.base.utils

import androidx.annotation.Keep

@Keep
data class CustomLocale(
    val languageTag: String,
    val displayString : String
) {
    override fun toString(): String {
        return displayString
    }
}
