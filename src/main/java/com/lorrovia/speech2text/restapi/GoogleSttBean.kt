package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import unnamed.yv4

/**
 * Every field is nullable, so callers must handle absent response values.
 */
@Keep
data class GoogleSttBean(
    @yv4("requestId")
    val requestId: String?,
    @yv4("results")
    val results: List<GoogleSttResult>?,
    @yv4("totalBilledTime")
    val totalBilledTime: String?
)
