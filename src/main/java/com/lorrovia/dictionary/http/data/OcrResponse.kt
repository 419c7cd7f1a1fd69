/*
 * Top-level reply carrying a status code, the OCR payload and a message that may be null.
 */
package com.lorrovia.dictionary.http.data

import androidx.annotation.Keep

@Keep
data class OcrResponse(
    val code: Int,
    val data: OcrData,
    val message: String?
)
