/*
 * One candidate transcript with its translation, confidence and per-word timing details.
 */
package com.lorrovia.translate.speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoAlternative(
    var transcript: String?,
    var translationScript: String?,
    var confidence: Float,
    var wordInfo: List<InfoWordInfo>?
)
