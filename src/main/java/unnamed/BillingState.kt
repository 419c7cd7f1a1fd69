package unnamed

import com.lorrovia.subscription.BillingDetail

/**
 * The billing state the subscription screen shows: loading, error, or the loaded products and
 * purchases. The screen and the activity use other names for the same states (aliases below).
 */
sealed interface BillingState

object BillingLoadingState : BillingState

object BillingErrorState : BillingState

data class LoadedBillingState(val details: BillingDetail) : BillingState {
    val data: BillingDetail get() = details
    val billingData: BillingDetail get() = details
}

typealias BillingLoading = BillingLoadingState
typealias BillingError = BillingErrorState
typealias BillingLoaded = LoadedBillingState
typealias BillingLoadSuccessState = LoadedBillingState
