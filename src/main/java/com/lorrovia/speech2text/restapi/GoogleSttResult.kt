package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 结构体
 */
@Keep
data class GoogleSttResult(
    @SerializedName("alternatives")
    val alternatives: List<GoogleSttAlternative>?,
    @SerializedName("languageCode")
    val languageCode: String?,
    @SerializedName("resultEndTime")
    val resultEndTime: String?
)
