package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import unnamed.yv4

/**
 * 结果结构体
 */
@Keep
data class GoogleSttAlternative(
    @yv4("confidence")
    val confidence: Double?,
    @yv4("transcript")
    val transcript: String?
)
