/*
 * App Startup initializer that registers a subscription billing manager as the PurchaseManager
 * service and connects it in the background.
 */
package com.lorrovia.subscription

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PurchaseManager
import unnamed.ServiceRegistry
import unnamed.SubscriptionBillingManager

@Keep
class BillingInitializer : Initializer<BillingInitializer> {

    /**
     * No prerequisite initializers.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf()
    }

    override fun create(context: Context): BillingInitializer {
        val billingManager: PurchaseManager = SubscriptionBillingManager(context)
        // 注册服务
        ServiceRegistry.registerService(PurchaseManager::class.java, billingManager)
        // 自动初始化连接
        CoroutineScope(Dispatchers.IO).launch {
            // Launched on IO so create returns without waiting; service lookups may get the
            // manager before it has connected.
            billingManager.startConnection()
        }
        return this
    }
}
