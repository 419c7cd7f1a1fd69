/*
 * Request body naming the model, the message list and a streaming flag.
 */
package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep

@Keep
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val stream: Boolean
)
