/*
 * Gson model holding a deep link and a minimum version read from the JSON "version" key.
 */
package com.lorrovia.translate.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeepLinkInfo (
  @SerializedName("deeplink")
  val deeplink: String?,
  @SerializedName("version")
  val minVersion: Long?
)
