/*
 * A time span stored as whole seconds plus a nanosecond part.
 */
package com.lorrovia.translate.speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoDuration(
    var seconds: Long,
    var nanos: Long
)
