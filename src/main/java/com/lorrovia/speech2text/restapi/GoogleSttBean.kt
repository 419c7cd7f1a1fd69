/*
 * Gson-mapped top-level speech recognition response; every field is nullable, so missing JSON keys
 * stay null.
 */
package com.lorrovia.speech2text.restapi

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GoogleSttBean(
    @SerializedName("requestId")
    val requestId: String?,
    @SerializedName("results")
    val results: List<GoogleSttResult>?,
    @SerializedName("totalBilledTime")
    val totalBilledTime: String?
)
