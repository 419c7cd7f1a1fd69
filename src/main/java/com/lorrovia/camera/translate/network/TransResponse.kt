/*
 * Serializable response with an Int code, an optional message and an optional Result.
 */
package com.lorrovia.camera.translate.network

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class TransResponse(
    var code: Int = 0,
    var message: String? = null,
    var result: Result? = null
) : Serializable
