/*
 * Serializable holder for a nullable list of texts, null by default.
 */
package com.lorrovia.camera.translate.network

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Result(
    var texts: List<String>? = null
) : Serializable
