/*
 * Start time, end time and confidence for one recognized word; only confidence is non-null.
 */
package com.lorrovia.translate.speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoWordInfo(
    var startTime: InfoDuration?,
    var endTime: InfoDuration?,
    var word: String?,
    var confidence: Float
)
