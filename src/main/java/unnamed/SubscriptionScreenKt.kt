package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.unit.dp
import com.lorrovia.translate.lib.middle.billing.FlyerProductBean

@Composable
fun BaselyField(
    modifier: Modifier = Modifier,
    billingState: BillingLoaded,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    // The base card is hidden for anyone already at Basic, Medium or Professor, and is shown only
    // when planLevelOf returns some other value.
    when (planLevelOf(billingState.data.purchaseList)) {
        PlanLevel.Basic,
        PlanLevel.Medium,
        PlanLevel.Professor,
        -> {}

        else -> {
            // Nothing is drawn when "transgpt_sub_base" is missing from productList.
            billingState.data.productList.firstOrNull { it.id == "transgpt_sub_base" }?.let {
                Box(modifier) {
                    ProductPlanField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        offerDetails = it,
                        productId = "transgpt_sub_base",
                        tag = "monthly",
                        title = hd5.a(R.string.basic_plan_title),
                        selectedOffer = selectedOffer,
                        offerSelectClick = offerSelectClick
                    )
                }
                // The 8.dp gap is emitted only together with the card, so a hidden card leaves no
                // gap in the row.
                a75.a(Modifier.width(8.dp))
            }
        }
    }
}

@Composable
fun CancelNote(
    modifier: Modifier = Modifier,
) {
    cm5.b(
        text = hd5.a(R.string.purchase_description_bottom),
        modifier = modifier,
        color = fa0.a(R.color.color_A8A8A8),
        fontSize = jn5.f(12)
    )
}

@Composable
fun PlanOutline(
    modifier: Modifier = Modifier,
    selected: Boolean,
    offerSelectClick: (String) -> Unit,
    productId: String,
    content: @Composable () -> Unit,
) {

    // A selected card uses colorPrimary for both border and fill, so it shows as one solid block.
    val borderColor = if (selected) {
        fa0.a(R.color.colorPrimary)
    } else {
        fa0.a(R.color.plan_unselected_border)
    }
    val solidColor = if (selected) {
        fa0.a(R.color.colorPrimary)
    } else {
        fa0.a(R.color.plan_unselected_background)
    }
    val radius = 16.dp
    // The height is fixed at 122.dp so the three cards in a row line up. A tap reports productId;
    // the caller owns the selection and feeds it back through selectedOffer.
    Box(
        b80.a(
            wu.f(
                modifier
                    .height(122.dp)
                    .background(solidColor, hm4.c(radius)),
                2.dp,
                borderColor,
                hm4.c(radius)
            ),
            hm4.c(radius)
        ).clickable(onClick = { offerSelectClick.invoke(productId) }),
        contentAlignment = v5.a_4.e()
    ) {
        content()
    }

}


@Composable
fun PriceContent(
    count: Int,
    period: String,
    price: String,
    selected: Boolean,
    title: String,
) {
    Column(
        horizontalAlignment = v5.a_4.g()
    ) {

        val contentColor =
            if (selected) fa0.a(R.color.white) else fa0.a(R.color.subscribe_title_color)
        // The count and the period are separate lines, with the price below them after a 12.dp
        // gap.
        cm5.b(
            text = "$count",
            color = contentColor,
            fontSize = jn5.f(14),
            fontWeight = ls1.b.f()
        )
        cm5.b(
            text = period,
            color = contentColor,
            fontSize = jn5.f(16),
            fontWeight = ls1.b.f()
        )
        a75.a(Modifier.height(12.dp))
        cm5.b(
            text = price,
            color = contentColor,
            fontSize = jn5.f(20),
            fontWeight = ls1.b.f()
        )
    }
}

@Composable
fun ProductPlanField(
    modifier: Modifier = Modifier,
    offerDetails: FlyerProductBean,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
    productId: String,
    tag: String,
    title: String,
) {
    // A card is selected only when its productId equals the current selection exactly; a null
    // selection marks no card.
    val selected = selectedOffer() == productId

    PlanOutline(
        modifier = modifier,
        selected = selected,
        productId = productId,
        offerSelectClick = offerSelectClick,
        content = {
            PriceContent(
                count = if (tag == "monthly") {
                    1
                } else if (tag == "quarterly") {
                    3
                } else {
                    1
                },
                period = if (tag == "monthly") {
                    hd5.a(R.string.month)
                } else if (tag == "quarterly") {
                    hd5.a(R.string.month)
                } else {
                    hd5.a(R.string.year)
                },
                price = offerDetails.price,
                selected = selected,
                title = title,
            )
        }
    )
}

@Composable
fun SeasonField(
    modifier: Modifier = Modifier,
    billingState: BillingLoaded,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    // The card needs both a non-blocking plan level and the season product in productList.
    val seasonFeel =
        billingState.data.productList.firstOrNull { it.id == "transgpt_sub_season" }
    val purchaseType = planLevelOf(billingState.data.purchaseList)
    // A Medium or Professor plan hides the quarterly card; Basic, or no recognised level, shows
    // it.
    val doReturn = when (purchaseType) {
        PlanLevel.Basic -> false
        PlanLevel.Medium -> true
        PlanLevel.Professor -> true
        else -> false
    }
    if (!doReturn && seasonFeel != null) {
        Box(modifier) {
            ProductPlanField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                offerDetails = seasonFeel,
                productId = "transgpt_sub_season",
                tag = "quarterly",
                title = hd5.a(R.string.premium_plan_title),
                selectedOffer = selectedOffer,
                offerSelectClick = offerSelectClick
            )
            // The discount tag is drawn inside the same Box after the card, so it sits on top of
            // the card.
            Box(
                Modifier
                    .background(
                        fa0.a(R.color.subscription_tag_color),
                        hm4.a(100)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .a(v5.a_4.n())
            ) {
                cm5.b(
                    text = "20% off",
                    color = fa0.a(R.color.color_222222),
                    fontSize = jn5.f(12),
                )
            }
        }
        // As with the base card, the gap follows only a shown card.
        a75.a(Modifier.width(8.dp))
    }
}

@Composable
fun YearlyField(
    modifier: Modifier = Modifier,
    billingState: BillingLoaded,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    val yearlyFeel =
        billingState.data.productList.firstOrNull { it.id == "transgpt_sub_year" }
    // The yearly card is shown whenever the product is loaded, whatever plan is already owned. It
    // has no trailing gap because it is last in the row.
    yearlyFeel?.let {
        Box(modifier) {

            ProductPlanField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                offerDetails = it,
                productId = "transgpt_sub_year",
                tag = "yearly",
                title = hd5.a(R.string.professor_plan_title),
                selectedOffer = selectedOffer,
                offerSelectClick = offerSelectClick
            )

            Box(
                Modifier
                    .background(
                        fa0.a(R.color.subscription_tag_color),
                        hm4.a(100)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .a(v5.a_4.n())
            ) {
                cm5.b(
                    text = "50% off",
                    color = fa0.a(R.color.color_222222),
                    fontSize = jn5.f(12),
                )
            }
        }
    }
}

@Composable
fun SubscribeSubtitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = v5.a_4.i()
    ) {
        Box(
            b80.a(Modifier, hm4.c(4.dp))
                .size(12.dp)
                .background(fa0.a(R.color.colorPrimary)),
            contentAlignment = v5.a_4.e()
        ) {
            y52.a(
                d60.a(z52.a_4.a()),
                "",
                tint = q90.b.g()
            )
        }
        a75.a(Modifier.width(12.dp))
        cm5.b(
            text = title,
            fontSize = jn5.f(14),
            color = fa0.a(R.color.subscribe_title_color),
            fontWeight = ls1.b.f()
        )
    }
}

@Composable
fun SubscriptionHeader(
    modifier: Modifier = Modifier,
    onCloseClick: () -> Unit,
    selectedOffer: () -> String?,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 32.dp)
    ) {
        y52.a(
            xj.a(z52.c.a),
            null,
            Modifier
                .clickable(onClick = { onCloseClick() })
                .size(24.dp),
            fa0.a(R.color.color_222222)
        )
        a75.a(Modifier.b(1f))
        cm5.b(
            text = when {
                // Only the season and year ids change the title; null or any other id, including
                // the fallback caption ids, shows the base wording.
                selectedOffer() == "transgpt_sub_season" -> hd5.a(R.string.premium_edition_access)
                selectedOffer() == "transgpt_sub_year" -> hd5.a(R.string.professional_edition_access)
                else -> hd5.a(R.string.base_edition_access)
            },
            fontSize = jn5.f(32),
            color = fa0.a(R.color.subscribe_title_color),
            fontWeight = ls1.b.f()
        )
        a75.a(Modifier.height(12.dp))
        SubscribeSubtitle(
            title = hd5.a(R.string.subscribe_subtitle_01)
        )

        a75.a(Modifier.height(6.dp))
        SubscribeSubtitle(
            title = hd5.a(R.string.subscribe_subtitle_02)
        )
        a75.a(Modifier.height(6.dp))
        SubscribeSubtitle(
            title = hd5.a(R.string.unlimit_live_translate),
        )
        // The fourth subtitle depends on the selected id in the same way as the title above.
        when {
            selectedOffer() == "transgpt_sub_season" -> {
                a75.a(Modifier.height(6.dp))
                SubscribeSubtitle(
                    title = hd5.a(R.string.subscribe_subtitle_03)
                )

            }

            selectedOffer() == "transgpt_sub_year" -> {
                a75.a(Modifier.height(6.dp))
                SubscribeSubtitle(
                    title = hd5.a(R.string.subscribe_subtitle_04),
                )
            }

            else -> {
                // Every branch adds the same 6.dp gap and one subtitle row, so the header always
                // holds four subtitle rows whatever offer is selected; here the row is only there
                // to take up room.
                a75.a(Modifier.height(6.dp))
                // Fully transparent (alpha 0)
                SubscribeSubtitle(
                    title = hd5.a(R.string.subscribe_subtitle_04),
                    modifier = d6.a(Modifier, 0f)
                )
            }
        }

        a75.a(Modifier.height(24.dp))
    }
}

@Composable
fun SubscriptionPlan(
    billingState: BillingState,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    // In the loaded state each field may drop its card, and the cards that stay share the row
    // through the same 1f weight.
    when (billingState) {
        is BillingLoaded -> {
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = v5.a_4.a()
            ) {
                BaselyField(
                    modifier = Modifier.b(1f),
                    billingState = billingState,
                    selectedOffer = selectedOffer,
                    offerSelectClick = offerSelectClick,
                )
                SeasonField(
                    modifier = Modifier.b(1f),
                    billingState = billingState,
                    selectedOffer = selectedOffer,
                    offerSelectClick = offerSelectClick,
                )
                YearlyField(
                    modifier = Modifier.b(1f),
                    billingState = billingState,
                    selectedOffer = selectedOffer,
                    offerSelectClick = offerSelectClick,
                )
            }
        }

        is BillingLoading -> cm5.b(
            text = hd5.a(R.string.purchase_price_loading),
            fontSize = jn5.f(14),
            color = fa0.a(R.color.color_A8A8A8)
        )

        // Fallback plans with fixed prices
        else -> Row(
            Modifier.padding(horizontal = 16.dp)
        ) {
            PlanOutline(
                modifier = Modifier.b(1f),
                selected = selectedOffer() == "transgpt_sub_base",
                offerSelectClick = offerSelectClick,
                productId = "transgpt_sub_base",
                content = {
                    PriceContent(
                        count = 7,
                        period = hd5.a(R.string.days),
                        price = "US$0.49",
                        selected = selectedOffer() == "transgpt_sub_base",
                        title = hd5.a(R.string.basic_plan_title),
                    )
                }
            )
            a75.a(
                Modifier.width(8.dp)
            )
            PlanOutline(
                modifier = Modifier.b(1f),
                selected = selectedOffer() == "transgpt_caption_base",
                offerSelectClick = offerSelectClick,
                productId = "transgpt_caption_base",
                content = {
                    PriceContent(
                        count = 1,
                        period = hd5.a(R.string.month),
                        price = "US$1.99",
                        selected = selectedOffer() == "transgpt_caption_base",
                        title = hd5.a(R.string.premium_plan_title),
                    )
                }
            )
            a75.a(Modifier.width(8.dp))
            PlanOutline(
                modifier = Modifier.b(1f),
                selected = selectedOffer() == "transgpt_caption_pro",
                offerSelectClick = offerSelectClick,
                productId = "transgpt_caption_pro",
                content = {
                    PriceContent(
                        count = 1,
                        period = hd5.a(R.string.year),
                        price = "US$6.99",
                        selected = selectedOffer() == "transgpt_caption_pro",
                        title = hd5.a(R.string.professor_plan_title)
                    )
                }
            )
        }
    }
}

@Composable
fun SubscribeButton(
    billingState: BillingState,
    buy: (FlyerProductBean?) -> Unit,
    selectedOffer: () -> String?,
) {
    val backgroundModifier = Modifier.background(
        fa0.a(R.color.colorPrimary),
        hm4.c(8.dp)
    )
    Box(
        b80.a(
            Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .defaultMinSize(
                    minWidth = 56.dp,
                    minHeight = 74.dp
                )
                .then(backgroundModifier),
            hm4.c(8.dp)
        )
            .clickable(onClick = {
                when (billingState) {
                    is BillingLoaded -> {
                        // selectedOffer() is read when the tap happens, not at composition. If
                        // nothing is selected, or the id is not in productList, buy receives null.
                        val selectedProduct =
                            billingState.data.productList.firstOrNull { it.id == selectedOffer() }
                        buy(selectedProduct)
                    }

                    is BillingError -> {
                        // On a billing error the purchase is still attempted, with no product. Any
                        // other state, such as loading, ignores the tap.
                        buy(null)
                    }

                    else -> {}
                }
            }),
        contentAlignment = v5.a_4.e()
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            verticalArrangement = fj.a.e(),
            horizontalAlignment = v5.a_4.g()
        ) {
            cm5.b(
                text = hd5.a(R.string.try_subscribe_for_free),
                fontSize = jn5.f(16),
                color = q90.b.g(),
                fontWeight = ls1.b.d(),
                textAlign = ui5.b.a(),
            )
            cm5.b(
                text = hd5.a(R.string.trail_free_note),
                fontSize = jn5.f(12),
                color = fa0.a(R.color.color_59FFFFFF),
                textAlign = ui5.b.a(),
            )
        }
    }
}

@Composable
fun SubscriptionScreen(
    onCloseClick: () -> Unit,
    billingState: BillingState,
    buy: (FlyerProductBean?) -> Unit,
    selectedOffer: () -> String?,
    productSelectClick: (String) -> Unit,
) {
    tp4.a(
        content = { padding ->
            Box(
                Modifier
                    .padding(padding)
                    .paint(
                        jr3.d(R.drawable.ic_subscribe_background),
                        contentScale = nn0.a_4.b(),
                    )
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = v5.a_4.g()
                ) {

                    SubscriptionHeader(
                        modifier = Modifier.b(0.48f),
                        onCloseClick = onCloseClick,
                        selectedOffer = selectedOffer,
                    )
                    SubscriptionPlan(
                        billingState = billingState,
                        selectedOffer = selectedOffer,
                        offerSelectClick = productSelectClick,
                    )
                    a75.a(Modifier.b(0.028f))
                    SubscribeButton(
                        billingState = billingState,
                        buy = buy,
                        selectedOffer = selectedOffer,
                    )
                    a75.a(Modifier.b(0.01f))
                    CancelNote(
                        modifier = Modifier.c(
                            v5.a_4.g(),
                        )

                    )
                    a75.a(Modifier.b(0.03f))
                }
            }
        }
    )
}
