/*
 * One reply option in a completion, carrying its message and why generation stopped.
 */
package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Choices(
    val index: Int,
    val message: ChatMessage,
    @SerializedName("finish_reason")
    val finishReason: String
)
