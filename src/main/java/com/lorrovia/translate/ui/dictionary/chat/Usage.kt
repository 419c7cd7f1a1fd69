package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep
import unnamed.yv4

/**
 * totalTokens is stored as given, never computed from the other two counts.
 */
@Keep
data class Usage(
    @yv4("prompt_tokens")
    val promptTokens: Int,
    @yv4("completion_tokens")
    val completionTokens: Int,
    @yv4("total_tokens")
    val totalTokens: Int
)
