/*
 * Plain carrier for a translation request, where every field except timestamp may be null.
 */
package com.lorrovia.camera.translate.network

import androidx.annotation.Keep

@Keep
data class TransRequest(
    var app_key: String?,
    var to: String?,
    var texts: List<String>?,
    var from: String?,
    var timestamp: Long,
    var nonce: String?,
    var sig: String?
)
