/*
 * Token counts for one completion; SerializedName maps the snake_case JSON keys onto these
 * camelCase fields.
 */
package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Usage(
    @SerializedName("prompt_tokens")
    val promptTokens: Int,
    @SerializedName("completion_tokens")
    val completionTokens: Int,
    @SerializedName("total_tokens")
    val totalTokens: Int
)
