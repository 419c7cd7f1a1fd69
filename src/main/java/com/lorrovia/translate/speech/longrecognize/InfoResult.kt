/*
 * One recognized segment holding alternatives, finality, stability, end time, channel and
 * language; each field is nullable.
 */
package com.lorrovia.translate.speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoResult(
    var alternatives: List<InfoAlternative>?,
    var isFinal: Boolean?,
    var stability: Float?,
    var resultEndTime: InfoDuration?,
    var channelTag: Int?,
    var languageCode: String?
)
