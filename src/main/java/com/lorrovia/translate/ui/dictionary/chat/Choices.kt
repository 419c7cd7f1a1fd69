package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep
import unnamed.yv4

/**
 * finishReason is a non-null String, so it must always be present.
 */
@Keep
data class Choices(
    val index: Int,
    val message: ChatMessage,
    @yv4("finish_reason")
    val finishReason: String
)
