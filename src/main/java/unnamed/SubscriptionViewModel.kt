package unnamed

import android.app.Activity
import android.app.Application
import androidx.lifecycle.viewModelScope
import com.lorrovia.subscription.BillingDetail
import com.lorrovia.translate.lib.middle.billing.FlyerProductBean
import com.lorrovia.translate.lib.middle.billing.FlyerPurchaseBean
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel that backs the subscription plan screen and Premium membership state.
 *
 * It exposes:
 * - A billing detail state flow that can represent loading, error, or content states.
 * - The selected plan index and plan id.
 * - Premium membership status and the purchased plan tier.
 */
class SubscriptionViewModel(
    application: Application,
) : AndroidViewModelBase(application) {

    companion object

    /**
     * Billing service looked up from [ServiceRegistry].
     */
    private val billingRepository: PurchaseManager = ServiceRegistry.getService(PurchaseManager::class.java)

    /**
     * Mutable billing state, starting as [BillingLoadingState].
     */
    private val _detailFlow = MutableStateFlow<BillingState>(BillingLoadingState)

    /**
     * Public flow of billing state. Holds [BillingLoadingState], [BillingErrorState], or
     * [LoadedBillingState].
     */
    val detailFlow: StateFlow<BillingState> = _detailFlow

    /**
     * Currently selected plan index. Defaults to 1.
     */
    var selectIndex: Int = 1

    /**
     * Cached Premium membership flag, updated on every [refresh].
     */
    private val _premium = MutableStateFlow(false)

    /**
     * Public flow of the Premium membership entitlement flag.
     */
    val premium: StateFlow<Boolean> = _premium

    /**
     * Derived flow indicating whether the user owns a paid plan. The value reacts to changes
     * in [detailFlow] and is `false` while data is loading or an error occurred.
     */
    val hasPurchasedFlow: StateFlow<Boolean> = PurchaseStatusFlow(detailFlow)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Derived flow exposing the purchased plan tier, or `null` when no details are loaded.
     */
    val purchaseTypeFlow: StateFlow<PlanTier?> = PurchaseTypeFlow(detailFlow)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Listener registered with [PurchaseManager]; purchase failures are ignored.
     */
    private val purchaseListener = object : PurchaseManager.PurchaseListener {
        override fun onPurchaseFailed(result: Int) {
        }

    }

    init {
        // Registered once per view model and removed in onCleared, so the manager holds no
        // reference to the listener after the view model is cleared.
        billingRepository.addListener(purchaseListener)
    }

    /**
     * Fetches the latest subscription state from the billing repository. The method runs two
     * asynchronous tasks in parallel:
     * 1. Queries the purchases.
     * 2. Loads the product details.
     *
     * Once both calls resolve, a new [BillingState] is emitted, the premium flag is updated and
     * the plan id is derived from the purchased plan tier.
     */
    fun refresh() {
        viewModelScope.launch {
            // Both queries start before either is awaited, so they run concurrently and the wait
            // is that of the slower one.
            val purchaseDeferred = async { billingRepository.queryPurchases() }
            val productDeferred = async { billingRepository.queryProductDetails() }
            val purchases = purchaseDeferred.await()
            val products = productDeferred.await()
            // A null purchase list gives BillingErrorState even when product details loaded; the
            // products are passed through as returned.
            val detailValue: BillingState = purchases?.let { detailList ->
                LoadedBillingState(
                    BillingDetail(
                        products,
                        detailList
                    )
                )
            } ?: BillingErrorState

            // The detail state is published before premium and plan, so collectors can briefly see
            // the new state next to the previous premium and plan values.
            _detailFlow.value = detailValue
            _premium.value = billingRepository.isPremium()
            // Basic maps to the season id and Medium to the year id. Any other tier, or a null
            // tier, keeps this base id. The tier is that of the purchases.
            var planId = "transgpt_sub_base"
            when (purchases?.planTierOf()) {
                PlanTier.Basic -> {
                    planId = "transgpt_sub_season"
                }

                PlanTier.Medium -> {
                    planId = "transgpt_sub_year"
                }

                else -> {

                }
            }
            _plan.value = planId
        }
    }

    /**
     * Holds the base plan id until refresh or setPlanId overwrites it.
     */
    private val _plan = MutableStateFlow("transgpt_sub_base")
    val plan: StateFlow<String> = _plan

    /**
     * Starts the purchase of the chosen product; the result reaches the purchase listeners.
     *
     * @param productDetails Metadata for the purchased product.
     * @param activity Hosting activity.
     * @param purchase List of purchases.
     */
    fun handlePurchase(
        productDetails: FlyerProductBean,
        activity: Activity,
        purchase: List<FlyerPurchaseBean>
    ) {
        billingRepository.purchase(activity, productDetails, purchase)
    }

    /**
     * Any string is accepted unchecked; a later refresh replaces it with an id derived from the
     * tier.
     */
    fun setPlanId(offerDetails: String) {
        this._plan.value = offerDetails
    }

    override fun onCleared() {
        super.onCleared()
        billingRepository.removeListener(purchaseListener)
    }

    /**
     * Emits one value per upstream state with no de-duplication here. The StateFlow built by
     * stateIn drops values equal to its current one.
     */
    private class PurchaseStatusFlow(
        private val source: Flow<BillingState>,
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(PurchaseStatusCollector(collector))
        }

        private class PurchaseStatusCollector(
            private val collector: FlowCollector<Boolean>,
        ) : FlowCollector<BillingState> {
            override suspend fun emit(value: BillingState) {
                // A null tier counts as not paid, so loaded details without a recognised purchase
                // give false.
                val hasPurchased = when (value) {
                    is LoadedBillingState -> value.details.purchaseList.planTierOf()?.isPaid() ?: false
                    else -> false
                }
                collector.emit(hasPurchased)
            }
        }
    }

    private class PurchaseTypeFlow(
        private val source: Flow<BillingState>,
    ) : Flow<PlanTier?> {
        override suspend fun collect(collector: FlowCollector<PlanTier?>) {
            source.collect(PurchaseTypeCollector(collector))
        }

        private class PurchaseTypeCollector(
            private val collector: FlowCollector<PlanTier?>,
        ) : FlowCollector<BillingState> {
            override suspend fun emit(value: BillingState) {
                val resolvedType = when (value) {
                    is LoadedBillingState -> value.details.purchaseList.planTierOf()
                    else -> null
                }
                collector.emit(resolvedType)
            }
        }
    }
}
