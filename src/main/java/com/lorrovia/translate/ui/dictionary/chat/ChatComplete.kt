package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep
import unnamed.yv4

@Keep
data class ChatComplete(
    val id: String,
    @yv4("object")
    val objectName: String,
    val created: Long,
    val model: String,
    val choices: List<Choices>,
    val usage: Usage
)
