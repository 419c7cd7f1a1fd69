/*
 * Holds a decoded chat completion response; Gson fills it by field name, with "object" mapped onto
 * objectName.
 */
package com.lorrovia.translate.ui.dictionary.chat

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ChatComplete(
    val id: String,
    @SerializedName("object")
    val objectName: String,
    val created: Long,
    val model: String,
    val choices: List<Choices>,
    val usage: Usage
)
