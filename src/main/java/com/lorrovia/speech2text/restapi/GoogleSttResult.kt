package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import unnamed.yv4

/**
 * 结构体
 */
@Keep
data class GoogleSttResult(
    @yv4("alternatives")
    val alternatives: List<GoogleSttAlternative>?,
    @yv4("languageCode")
    val languageCode: String?,
    @yv4("resultEndTime")
    val resultEndTime: String?
)
