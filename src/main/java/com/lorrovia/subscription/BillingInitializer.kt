package com.lorrovia.subscription

import android.content.Context
import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.PurchaseManager
import unnamed.ServiceRegistry
import unnamed.SubscriptionBillingManager
import unnamed.ec2
import unnamed.g11

@Keep
class BillingInitializer : ec2 {

    /**
     * Declares no prerequisite initializers.
     */
    override fun dependencies(): MutableList<Class<out ec2>> {
        return mutableListOf()
    }

    override fun create(context: Context): BillingInitializer {
        val billingManager: PurchaseManager = SubscriptionBillingManager(context)
        // 注册服务
        ServiceRegistry.registerService(PurchaseManager::class.java, billingManager)
        // 自动初始化连接
        CoroutineScope(g11.b()).launch {
            // Runs asynchronously, so create returns, with the service already registered, before
            // the connection starts.
            billingManager.startConnection()
        }
        return this
    }
}
