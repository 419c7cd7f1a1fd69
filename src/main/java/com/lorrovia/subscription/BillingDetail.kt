/*
 * Pairs the product list with the purchase list, which starts empty when not passed.
 */
package com.lorrovia.subscription

import androidx.annotation.Keep
import com.lorrovia.translate.lib.middle.billing.FlyerProductBean
import com.lorrovia.translate.lib.middle.billing.FlyerPurchaseBean

/**
 * Both lists are mutable, so holders can append after construction.
 */
@Keep
data class BillingDetail(
    val productList: MutableList<FlyerProductBean>,
    val purchaseList: MutableList<FlyerPurchaseBean> = mutableListOf()
)
