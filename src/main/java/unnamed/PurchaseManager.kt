package unnamed

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.lorrovia.translate.lib.middle.billing.FlyerProductBean
import com.lorrovia.translate.lib.middle.billing.FlyerPurchaseBean

/**
 * The subscription service kept in [ServiceRegistry] (registered by BillingInitializer).
 */
interface PurchaseManager : ServiceApi {

    fun launchSubscription(activity: Activity, requestCode: Int)

    suspend fun restore(): List<String>

    suspend fun startConnection()

    fun isBillingSupported(): Boolean

    suspend fun getProducts(): Any?

    fun addListener(listener: PurchaseListener)

    fun removeListener(listener: PurchaseListener)

    // The activity's names for add/remove.
    fun registerListener(listener: PurchaseListener) = addListener(listener)

    fun unregisterListener(listener: PurchaseListener) = removeListener(listener)

    /** The user's subscriptions, or null when billing can't be reached. */
    suspend fun queryPurchases(): MutableList<FlyerPurchaseBean>?

    /** The subscription products on sale; empty when billing can't be reached. */
    suspend fun queryProductDetails(): MutableList<FlyerProductBean>

    fun isPremium(): Boolean

    /** Starts the billing flow for a product; a failure reaches the listeners' onPurchaseFailed. */
    fun purchase(activity: Activity, product: FlyerProductBean, owned: List<FlyerPurchaseBean>)

    interface PurchaseListener {
        fun onPurchaseFinished(purchase: List<FlyerPurchaseBean>) {}

        fun onPurchaseFailed(result: Int) {}

        fun onPurchaseConsumerFinish(purchase: Purchase?) {}
    }
}

/** The manager's name of [PurchaseManager.PurchaseListener]. */
typealias PurchaseListener = PurchaseManager.PurchaseListener
