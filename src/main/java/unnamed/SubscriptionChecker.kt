package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the user has a subscription. The billing side stores "is_purchase" and publishes the
 * tier in state; with no purchase the tier stays null.
 */
object SubscriptionChecker {
    val state = MutableStateFlow<PlanTier?>(null)

    val subscriptionData: StateFlow<PlanTier?> get() = state

    fun isSubscribed(): Boolean =
        state.value != null || PreferenceHolder.preferences()?.getBoolean("is_purchase", false) == true
}
