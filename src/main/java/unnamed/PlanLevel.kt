package unnamed

import com.lorrovia.translate.lib.middle.billing.FlyerPurchaseBean

/** The screen's name of [PlanTier]. */
typealias PlanLevel = PlanTier

/** The tier of the highest plan among the purchases, or null when none is a known plan. */
fun List<FlyerPurchaseBean>.planTierOf(): PlanTier? = mapNotNull {
    when (it.id) {
        "transgpt_sub_base" -> PlanTier.Basic
        "transgpt_sub_season" -> PlanTier.Medium
        "transgpt_sub_year" -> PlanTier.Professor
        else -> null
    }
}.maxOrNull()

fun planLevelOf(purchases: List<FlyerPurchaseBean>): PlanLevel? = purchases.planTierOf()

// A tier comes only from a purchase, so each one is a paid plan.
fun PlanTier.isPaid(): Boolean = true
