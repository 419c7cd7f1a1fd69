/*
 * Immutable purchase record holding a base64 receipt, an expiry time and three identifiers.
 */
package com.lorrovia.translate.lib.middle.billing

import androidx.annotation.Keep

@Keep
data class FlyerPurchaseBean(
    val receiptBase64: String,
    val expireTime: Long,
    val thirdOrderId: String,
    val id: String,
    val orderId: String
)
