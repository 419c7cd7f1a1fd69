/*
 * Holds a recognition response: error message, billed time and result segments.
 */
package com.lorrovia.translate.speech.longrecognize

import androidx.annotation.Keep

@Keep
data class AudioToTextInfo(
    var errMsg: String?,
    var totalBilledTime: InfoDuration?,
    var results: List<InfoResult>?
)
