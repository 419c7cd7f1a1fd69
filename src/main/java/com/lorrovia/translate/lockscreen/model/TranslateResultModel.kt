/*
 * Carries one translation reply read by Gson: the source text, its translation and an error
 * message, any of which may be null.
 */
package com.lorrovia.translate.lockscreen.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TranslateResultModel(
    @SerializedName(value = "errorMessage") val errorMessage: String?,
    @SerializedName(value = "source") val source: String?,
    @SerializedName(value = "translation") val translation: String?,
)
