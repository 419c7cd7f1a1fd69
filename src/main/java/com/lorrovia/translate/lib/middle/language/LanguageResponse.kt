/*
 * Response wrapper with a status code, an optional LanguageBean list and an optional message.
 */
package com.lorrovia.translate.lib.middle.language

import androidx.annotation.Keep

@Keep
data class LanguageResponse(val code: Int, val data: List<LanguageBean>?, val message: String?)
