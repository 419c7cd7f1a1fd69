/*
 * One chat message: a role plus its text, where content stays mutable.
 */
package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep

@Keep
data class ChatMessage(
    val role: String,
    var content: String
)
