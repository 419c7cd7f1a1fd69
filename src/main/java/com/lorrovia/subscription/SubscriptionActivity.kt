/*
 * Shows a Compose subscription screen fed by two SubscriptionViewModel flows, with purchase
 * results arriving through PurchaseManager callbacks. The activity is registered as a listener
 * only while its composition is alive. The view model is refreshed once on first composition, and
 * plan selection and buy clicks are forwarded to it. A finished purchase with at least one item
 * returns RESULT_OK and closes the screen. Analytics event names switch to their "_first" variants
 * when the intent carried from_setup_guide.
 */
package com.lorrovia.subscription

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.colorResource
import com.android.billingclient.api.Purchase
import com.lorrovia.lib.base.activity.BaseComposeActivity
import com.lorrovia.translate.lib.middle.billing.FlyerPurchaseBean
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import unnamed.Analytics4
import unnamed.BillingLoadSuccessState
import unnamed.PurchaseManager
import unnamed.R
import unnamed.ServiceRegistry
import unnamed.SubscriptionScreen
import unnamed.SubscriptionViewModel
import unnamed.ToastUtils
import unnamed.WindowUtils
import unnamed.isDarkTheme

class SubscriptionActivity : BaseComposeActivity(),
    PurchaseManager.PurchaseListener{

    private val mBillingViewModel: SubscriptionViewModel by viewModels()

    /**
     * Fetched once when the activity is constructed; the same instance is used for both
     * registering and unregistering the listener.
     */
    private val subscriptionService: PurchaseManager =
        ServiceRegistry.getService(PurchaseManager::class.java)
    protected var mFromSetup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so every click handler and the enter event see the flag; it is
        // false when the extra is absent.
        mFromSetup = intent.getBooleanExtra("from_setup_guide", false)

        WindowUtils.setupWindow(window, true)

        setContent {
            val systemUiController = rememberSystemUiController()
            val useDarkIcons = isDarkTheme(this@SubscriptionActivity)
            // The icon tint is the inverse of the dark-theme check, so a dark theme gives light
            // icons on the white bar.
            systemUiController.setStatusBarColor(color = colorResource(id = R.color.white),
                darkIcons = !useDarkIcons)

            // Keyed on Unit, so the listener is registered once and removed when the composition
            // leaves, which stops callbacks from reaching a disposed screen.
            DisposableEffect(Unit) {
                subscriptionService.registerListener(this@SubscriptionActivity)
                onDispose {
                    subscriptionService.unregisterListener(this@SubscriptionActivity)
                }
            }

            val state = mBillingViewModel.detailFlow.collectAsState()
            val state2 = mBillingViewModel.plan.collectAsState()
            LaunchedEffect(Unit) {
                mBillingViewModel.refresh()
            }
            val billingState = state.value

            SubscriptionScreen(onCloseClick = {
                Analytics4.logEvent(this@SubscriptionActivity,
                    if (mFromSetup) "SU_close_subscription_first" else "SU_close_subscription")
                finish()
            }, billingState = billingState, buy = {
                if (it != null) {
                    Analytics4.logEvent(this@SubscriptionActivity,
                        if (mFromSetup) "SU_click_subscription_first" else "SU_click_subscription")
                    // The state is re-read at click time; if details are not loaded as
                    // BillingLoadSuccessState, the event is still logged but no purchase starts.
                    val s = state.value
                    if (s is BillingLoadSuccessState) {
                        mBillingViewModel.handlePurchase(it, this@SubscriptionActivity, s.billingData.purchaseList)
                    }
                } else {
                    // A null offer means no product could be obtained, so a failure toast is shown
                    // instead.
                    Analytics4.logEvent(this@SubscriptionActivity,
                        if (mFromSetup) "SU_click_subscription_failed_first" else "SU_click_subscription_failed")
                    ToastUtils.showToast(this@SubscriptionActivity, R.string.purchase_obtain_fail)
                }
            }, selectedOffer = { state2.value }, productSelectClick ={ pId -> mBillingViewModel.setPlanId(pId) })
        }
        Analytics4.logEvent(this,
            if (mFromSetup) "SU_enter_subscription_first" else "SU_enter_subscription")
    }

    override fun onPurchaseFinished(purchase: List<FlyerPurchaseBean>) {
        // An empty list leaves the screen open.
        if (purchase.isNotEmpty()) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onPurchaseFailed(planId: Int) {
        // The failed plan's id is written into the view model's selectIndex.
        mBillingViewModel.selectIndex = planId
    }
    override fun onPurchaseConsumerFinish(purchase: Purchase?) {

    }
}
