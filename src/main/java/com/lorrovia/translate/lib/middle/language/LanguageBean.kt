package com.lorrovia.translate.lib.middle.language

import androidx.annotation.Keep

/**
 * One language of a language list: its code (e.g. "en", "zh-TW") and display name.
 */
@Keep
data class LanguageBean(val code: String, val name: String?)
