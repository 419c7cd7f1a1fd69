/*
 * Immutable product record with an id, micro-unit price, two price strings and a type.
 */
package com.lorrovia.translate.lib.middle.billing

import androidx.annotation.Keep

@Keep
data class FlyerProductBean(
    val id: String,
    val priceAmountMicros: Long,
    val originalPrice: String,
    val price: String,
    val type: String,
)
