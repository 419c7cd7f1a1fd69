package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 结果结构体
 */
@Keep
data class GoogleSttAlternative(
    @SerializedName("confidence")
    val confidence: Double?,
    @SerializedName("transcript")
    val transcript: String?
)
