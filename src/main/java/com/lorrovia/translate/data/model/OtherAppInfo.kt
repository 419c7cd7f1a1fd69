/*
 * Gson model for an entry describing another app, with a nested DeepLinkInfo for its deep link;
 * every field is nullable and defaults to null, so a missing JSON key leaves that field null.
 */
package com.lorrovia.translate.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OtherAppInfo (

  @SerializedName("pkg")
  val pkg: String? = null,
  @SerializedName("icon")
  val icon: String? = null,
  @SerializedName("name")
  val name: String? = null,
  @SerializedName("desc")
  var desc: String? = null,
  @SerializedName("url")
  val url: String? = null,
  @SerializedName("deeplink")
  val deepLink: DeepLinkInfo? = null
)
