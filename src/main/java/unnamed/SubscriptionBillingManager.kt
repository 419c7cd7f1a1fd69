/*
 * Wraps a Play Billing client behind PurchaseManager for three subscription products, keeping a
 * cached purchase list and publishing the plan tier derived from it to SubscriptionChecker.
 * Purchase updates arrive through the client listener and go to handlePurchase, which either
 * acknowledges a purchase and then re-queries the full list, or caches an already acknowledged
 * one. Both paths notify registered listeners with FlyerPurchaseBean copies. startConnection must
 * complete before queries work: queryPurchases and queryProductDetails return null or empty while
 * the client isn't ready. purchase needs purchaseDetails loaded by setup or by a prior product
 * query. Response codes become analytics events, and ownership is also kept as an "is_purchase"
 * preference flag.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.lorrovia.subscription.SubscriptionActivity
import com.lorrovia.translate.lib.middle.billing.FlyerProductBean
import com.lorrovia.translate.lib.middle.billing.FlyerPurchaseBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds mutable state without locking, shared by the client callbacks and IO coroutines.
 */
class SubscriptionBillingManager(mContext: Context) : PurchaseManager {
    private val appContext = mContext

    /**
     * Purchase updates from any billing flow land here: OK with purchases routes each one through
     * handlePurchase, and OK with none resets the cache, tier and stored flag. Any other code
     * notifies listeners of failure, and every code is then passed to reportResponseCode.
     */
    private var billingClient = BillingClient.newBuilder(mContext)
        .enablePendingPurchases()
        .setListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An OK result with a null or empty list is treated as owning nothing.
                if (list.isNullOrEmpty()) {
                    purchases.clear()
                    publishTier()
                    savePurchaseState(false)
                } else {
                    list.forEach {
                        handlePurchase(it)
                    }
                }
            }
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                listeners.forEach { listener ->
                    listener.onPurchaseFailed(billingResult.responseCode)
                }
            }
            reportResponseCode(billingResult.responseCode)
        }.build()


    /**
     * Listeners are called in insertion order; adding the same one twice makes it receive each
     * event twice.
     */
    private val listeners = mutableListOf<PurchaseListener>()
    /**
     * Cache of the last known subscriptions, returned by queryPurchaseList whenever the client
     * isn't ready.
     */
    private var purchases = ArrayList<Purchase>()
    private var subscribed = false
    private var purchaseDetails: List<ProductDetails>? = null
    /**
     * Counts consecutive disconnects; setup success resets it to zero.
     */
    private var connectRetryCount = 0

    /**
     * Only opens SubscriptionActivity; its outcome comes back through the caller's
     * onActivityResult with this requestCode.
     */
    override fun launchSubscription(activity: Activity, requestCode: Int) {
        val intent = Intent(activity, SubscriptionActivity::class.java)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Always returns an empty list.
     */
    override suspend fun restore() = emptyList<String>()

    /**
     * Returns as soon as the connection is requested; the results arrive later in the callbacks.
     */
    override suspend fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Reconnects on an IO coroutine at most five times in a row: disconnects 1 to 5
                // retry, and a sixth before any successful setup gives up.
                if (connectRetryCount < 5) {
                    connectRetryCount += 1
                    CoroutineScope(Dispatchers.IO).launch {
                        startConnection()
                    }
                }
            }

            // Runs whatever the result code is, so the queries below also run after a failed
            // setup.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                connectRetryCount = 0
                CoroutineScope(Dispatchers.IO).launch {
                    // Purchases and product details are fetched in parallel.
                    val asyncQueryPurchases = async {
                        queryPurchaseList()
                    }
                    val asyncProducts = async {
                        loadSubscriptionState()
                    }
                    // Details are stored before the purchases are swapped in, and updateFrom then
                    // republishes the tier.
                    purchaseDetails = asyncProducts.await()
                    purchases.updateFrom(asyncQueryPurchases.await())
                }
            }

        })

    }

    /**
     * Always true.
     */
    override fun isBillingSupported(): Boolean {
        return true
    }

    /**
     * Set to the current time on every purchase query.
     */
    private var lastCheckTime: Long = 0L
    /**
     * Holds whether the last purchase query answered OK, regardless of which purchases it
     * returned.
     */
    private var hasActiveSubscription: Boolean = false

    /**
     * Always null.
     */
    override suspend fun getProducts(): Any? {
        return null
    }

    override fun removeListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    override fun addListener(listener: PurchaseListener) {
        listeners.add(listener)
    }

    private fun isClientReady(): Boolean {
        return billingClient.isReady
    }

    /**
     * OK logs a success event, and five codes log a failure event carrying the code's name. ERROR,
     * ITEM_UNAVAILABLE, DEVELOPER_ERROR, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED, NETWORK_ERROR and
     * unlisted codes log nothing.
     */
    private fun reportResponseCode(it: Int) {
        when (it) {
            BillingClient.BillingResponseCode.OK -> {
                EventReporter.report(appContext, "SU_subscription_success")
            }

            BillingClient.BillingResponseCode.ERROR -> {}
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                EventReporter.report(appContext, "SU_subscription_fail", mapOf("errorMsg" to "SERVICE_TIMEOUT"))
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                EventReporter.report(appContext, "SU_subscription_fail", mapOf("errorMsg" to "FEATURE_NOT_SUPPORTED"))
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                EventReporter.report(appContext, "SU_subscription_fail", mapOf("errorMsg" to "USER_CANCELED"))
            }

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                EventReporter.report(appContext, "SU_subscription_fail", mapOf("errorMsg" to "SERVICE_UNAVAILABLE"))
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                EventReporter.report(
                    appContext,
                    "SU_subscription_fail",
                    mapOf("errorMsg" to "BILLING_UNAVAILABLE")
                )
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
            }

            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
            }

            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
            }
        }
    }

    /**
     * Returns the fetched details only when the query is OK and non-empty; failure and empty both
     * give null.
     */
    private suspend fun loadSubscriptionState(): List<ProductDetails>? {
        val result =
            queryProductDetails(arrayOf("transgpt_sub_base", "transgpt_sub_season", "transgpt_sub_year"))
        val billingResult = result.billingResult
        val list = result.productDetailsList
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            this@SubscriptionBillingManager.subscribed = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            return if (list.isNullOrEmpty()) null else list
        }
        return null

    }

    /**
     * Builds one SUBS product entry per id and calls the suspending query extension.
     */
    private suspend fun queryProductDetails(productIds: Array<String>): ProductDetailsResult {
        val params = QueryProductDetailsParams.newBuilder()
        val productList = productIds.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        params.setProductList(productList)
        return billingClient.queryProductDetails(params.build())
    }

    /**
     * Falls back to the cache without touching the stored flag when the client isn't connected.
     */
    private suspend fun queryPurchaseList(): List<Purchase> {
        lastCheckTime = System.currentTimeMillis()
        if (!isClientReady()) return purchases // 返回缓存
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val x = billingClient.queryPurchasesAsync(params)

        this@SubscriptionBillingManager.hasActiveSubscription =
            x.billingResult.responseCode == BillingClient.BillingResponseCode.OK

        // 更新本地缓存
        savePurchaseState(x.purchasesList.hasActivePurchase())
        return x.purchasesList
    }

    /**
     * Writes nothing when PreferenceHolder.preferences is null.
     */
    private fun savePurchaseState(purchased: Boolean) {
        PreferenceHolder.preferences?.edit()?.putBoolean("is_purchase", purchased)?.apply()
    }

    /**
     * Only PURCHASED purchases are handled, so pending ones are skipped here.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // An unacknowledged purchase is first acknowledged. Only an OK acknowledgement triggers a
        // fresh query, a cache replace, and a main-thread notice with the whole list; a failed one
        // sends nothing.
        if (!purchase.isAcknowledged) {
            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // 只在确认成功后（成功回调里）记录
            billingClient.acknowledgePurchase(acknowledgeParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val list = queryPurchaseList()
                        purchases.updateFrom(list)
                        val beans = list.map { it.toBean() }
                        withContext(Dispatchers.Main) {
                            listeners.forEach { it.onPurchaseFinished(beans) }
                        }
                    }

                }
            }
        } else {
            // An acknowledged purchase is appended to the cache, and listeners get just this one.
            purchases.add(purchase)
            publishTier()
            listeners.forEach { it.onPurchaseFinished(listOf(purchase.toBean())) }
            savePurchaseState(true)
        }
    }

    /**
     * Null means the client isn't connected, while an empty list means nothing is owned.
     */
    override suspend fun queryPurchases(): MutableList<FlyerPurchaseBean>? {
        // No billing service: the purchases can't be known.
        if (!isClientReady()) return null
        val list = queryPurchaseList()
        purchases.updateFrom(list)
        return list.mapTo(mutableListOf()) { it.toBean() }
    }

    /**
     * Also refreshes purchaseDetails, which purchase looks products up in.
     */
    override suspend fun queryProductDetails(): MutableList<FlyerProductBean> {
        if (!isClientReady()) return mutableListOf()
        purchaseDetails = loadSubscriptionState()
        return purchaseDetails.orEmpty().mapTo(mutableListOf()) { it.toBean() }
    }

    /**
     * Delegates to SubscriptionChecker rather than reading the local purchase cache.
     */
    override fun isPremium(): Boolean = SubscriptionChecker.isSubscribed()

    /**
     * Any of three gaps fails the call with SERVICE_UNAVAILABLE: the client isn't ready, the
     * product's id isn't in the cached details, or the product has no offer. Only the first
     * offer's token is used.
     */
    override fun purchase(activity: Activity, product: FlyerProductBean, owned: List<FlyerPurchaseBean>) {
        val details = purchaseDetails?.firstOrNull { it.productId == product.id }
        val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (!isClientReady() || details == null || offerToken == null) {
            listeners.forEach { it.onPurchaseFailed(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) }
            return
        }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build()
            )
        )
        // An owned plan is replaced by the new one.
        owned.firstOrNull()?.let {
            // Only the first owned purchase is named as the plan being replaced.
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(it.thirdOrderId)
                    .build()
            )
        }
        // A launch that is accepted reports nothing here; its result reaches the client listener
        // instead.
        val result = billingClient.launchBillingFlow(activity, params.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            listeners.forEach { it.onPurchaseFailed(result.responseCode) }
        }
    }

    /**
     * Replaces the whole cache rather than merging, then republishes the tier.
     */
    private fun ArrayList<Purchase>.updateFrom(list: List<Purchase>) {
        clear()
        addAll(list)
        publishTier()
    }

    // The gates read the tier of the held purchases.
    private fun publishTier() {
        // Only purchases in the PURCHASED state count toward the tier handed to planTierOf.
        SubscriptionChecker.state.value = purchases
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .map { it.toBean() }.planTierOf()
    }

    /**
     * False for an empty list.
     */
    private fun List<Purchase>.hasActivePurchase(): Boolean =
        any { it.purchaseState == Purchase.PurchaseState.PURCHASED }

    // thirdOrderId holds the store's purchase token, which a plan change needs.
    private fun Purchase.toBean() = FlyerPurchaseBean(
        receiptBase64 = Base64.encodeToString(originalJson.toByteArray(), Base64.NO_WRAP),
        expireTime = 0L,
        thirdOrderId = purchaseToken,
        id = products.firstOrNull().orEmpty(),
        orderId = orderId.orEmpty()
    )

    // price is the first pricing phase (an offer's), originalPrice the recurring one.
    private fun ProductDetails.toBean(): FlyerProductBean {
        // Only the first offer is read. Take an offer whose phases are a trial then a monthly
        // charge: price shows the trial's phase and originalPrice the monthly one. A single phase
        // fills both from the same phase, and no phases gives empty strings and 0 micros.
        val phases = subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList.orEmpty()
        return FlyerProductBean(
            id = productId,
            priceAmountMicros = phases.firstOrNull()?.priceAmountMicros ?: 0L,
            originalPrice = phases.lastOrNull()?.formattedPrice.orEmpty(),
            price = phases.firstOrNull()?.formattedPrice.orEmpty(),
            type = productType
        )
    }

    companion object

}
