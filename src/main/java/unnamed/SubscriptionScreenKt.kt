/*
 * Builds a Jetpack Compose subscription screen: a header whose headline and feature list follow
 * the selected product id, a row of plan cards, a purchase button and a cancel note. Selection is
 * hoisted: cards read it through the selectedOffer lambda and report taps through offerSelectClick
 * with their product id, so the caller owns the selected id and recomposition moves the highlight.
 * The plan row and the button both branch on BillingState. A loaded state shows cards built from
 * its product list, filtered by planLevelOf over the purchase list, and buys the matching product.
 * Loading shows a text, and any other state shows three fixed-price cards.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorrovia.translate.lib.middle.billing.FlyerProductBean

/**
 * Shows the basic card only when planLevelOf falls to the else branch and the product list
 * contains "transgpt_sub_base". Otherwise it emits nothing, and the weight modifier it was given
 * has no child to apply to.
 */
@Composable
fun BaselyField(
    modifier: Modifier = Modifier,
    billingState: BillingLoaded,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    // A user already on any of the three named levels never sees the basic offer.
    when (planLevelOf(billingState.data.purchaseList)) {
        PlanLevel.Basic,
        PlanLevel.Medium,
        PlanLevel.Professor,
        -> {}

        else -> {
            // Takes the first product with this id. If no product matches, let is skipped and
            // neither the card nor the spacer is emitted.
            billingState.data.productList.firstOrNull { it.id == "transgpt_sub_base" }?.let {
                Box(modifier) {
                    ProductPlanField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        offerDetails = it,
                        productId = "transgpt_sub_base",
                        tag = "monthly",
                        title = stringResource(R.string.basic_plan_title),
                        selectedOffer = selectedOffer,
                        offerSelectClick = offerSelectClick
                    )
                }
                // This sits outside the Box, so it is emitted into the caller's Row as the gap
                // after this card. It appears only together with the card.
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}

/**
 * Grey 12sp note under the button; all styling except the modifier is fixed here.
 */
@Composable
fun CancelNote(
    modifier: Modifier = Modifier,
) {
    Text(
        text = stringResource(R.string.purchase_description_bottom),
        modifier = modifier,
        color = colorResource(R.color.color_A8A8A8),
        fontSize = 12.sp
    )
}

/**
 * Rounded, fixed-height (122dp) tappable card shell shared by the store-backed and fallback cards.
 * It does not track selection itself: a tap only reports productId, and the highlight changes when
 * the caller's selectedOffer starts returning that id.
 */
@Composable
fun PlanOutline(
    modifier: Modifier = Modifier,
    selected: Boolean,
    offerSelectClick: (String) -> Unit,
    productId: String,
    content: @Composable () -> Unit,
) {

    // When selected, the border and the fill both use colorPrimary, so the border blends into the
    // fill. Unselected cards use separate border and background colors.
    val borderColor = if (selected) {
        colorResource(R.color.colorPrimary)
    } else {
        colorResource(R.color.plan_unselected_border)
    }
    val solidColor = if (selected) {
        colorResource(R.color.colorPrimary)
    } else {
        colorResource(R.color.plan_unselected_background)
    }
    val radius = 16.dp
    // Background and border are drawn before clip. Clip comes before clickable so the press
    // indication stays inside the 16dp rounded shape.
    Box(
        modifier
            .height(122.dp)
            .background(solidColor, RoundedCornerShape(radius))
            .border(2.dp, borderColor, RoundedCornerShape(radius))
            .clip(RoundedCornerShape(radius))
            .clickable(onClick = { offerSelectClick.invoke(productId) }),
        contentAlignment = Alignment.Center
    ) {
        content()
    }

}


/**
 * Stacks count, period and price vertically. The text is white on a selected (primary-filled) card
 * and the title color otherwise, so it stays readable against both fills.
 */
@Composable
fun PriceContent(
    count: Int,
    period: String,
    price: String,
    selected: Boolean,
    title: String,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        val contentColor =
            if (selected) colorResource(R.color.white) else colorResource(R.color.subscribe_title_color)
        Text(
            text = "$count",
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = period,
            color = contentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = price,
            color = contentColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Adapts a store product to PlanOutline and PriceContent. Selection is a plain equality test
 * between selectedOffer() and productId, so a null selection never highlights any card.
 */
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
                    stringResource(R.string.month)
                } else if (tag == "quarterly") {
                    stringResource(R.string.month)
                } else {
                    stringResource(R.string.year)
                },
                price = offerDetails.price,
                selected = selected,
                title = title,
            )
        }
    )
}

/**
 * Quarterly card with a corner badge. It is hidden when the plan level is Medium or Professor, or
 * when "transgpt_sub_season" is missing from the product list.
 */
@Composable
fun SeasonField(
    modifier: Modifier = Modifier,
    billingState: BillingLoaded,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    val seasonFeel =
        billingState.data.productList.firstOrNull { it.id == "transgpt_sub_season" }
    val purchaseType = planLevelOf(billingState.data.purchaseList)
    // doReturn is true only for Medium and Professor. Basic and every other level keep the card
    // visible, so a Basic subscriber sees the season and yearly cards but not the basic one.
    val doReturn = when (purchaseType) {
        PlanLevel.Basic -> false
        PlanLevel.Medium -> true
        PlanLevel.Professor -> true
        else -> false
    }
    if (!doReturn && seasonFeel != null) {
        // Box stacks its children. The card has 8dp top padding and the badge is aligned TopEnd,
        // so the badge overlaps the card's upper right edge.
        Box(modifier) {
            ProductPlanField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                offerDetails = seasonFeel,
                productId = "transgpt_sub_season",
                tag = "quarterly",
                title = stringResource(R.string.premium_plan_title),
                selectedOffer = selectedOffer,
                offerSelectClick = offerSelectClick
            )
            Box(
                Modifier
                    .background(
                        colorResource(R.color.subscription_tag_color),
                        RoundedCornerShape(percent = 100)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .align(Alignment.TopEnd)
            ) {
                // The badge text is a fixed literal and is not computed from the product prices.
                Text(
                    text = "20% off",
                    color = colorResource(R.color.color_222222),
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
    }
}

/**
 * Yearly card. Unlike the other two, it ignores the plan level and appears whenever
 * "transgpt_sub_year" is in the product list. It has no trailing spacer because it is the last
 * item in the row.
 */
@Composable
fun YearlyField(
    modifier: Modifier = Modifier,
    billingState: BillingLoaded,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    val yearlyFeel =
        billingState.data.productList.firstOrNull { it.id == "transgpt_sub_year" }
    yearlyFeel?.let {
        Box(modifier) {

            ProductPlanField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                offerDetails = it,
                productId = "transgpt_sub_year",
                tag = "yearly",
                title = stringResource(R.string.professor_plan_title),
                selectedOffer = selectedOffer,
                offerSelectClick = offerSelectClick
            )

            Box(
                Modifier
                    .background(
                        colorResource(R.color.subscription_tag_color),
                        RoundedCornerShape(percent = 100)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp)
                    .align(Alignment.TopEnd)
            ) {
                Text(
                    text = "50% off",
                    color = colorResource(R.color.color_222222),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * One feature bullet: a white check icon inside a 12dp rounded square filled with colorPrimary,
 * followed by the text. The icon's content description is an empty string.
 */
@Composable
fun SubscribeSubtitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.clip(RoundedCornerShape(4.dp))
                .size(12.dp)
                .background(colorResource(R.color.colorPrimary)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Check,
                "",
                tint = Color.White
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            fontSize = 14.sp,
            color = colorResource(R.color.subscribe_title_color),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Top block of the screen. The caller gives it a weight, so its height is a share of the column.
 * It reads selectedOffer several times within one composition to choose both the headline and the
 * last bullet.
 */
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
        Icon(
            Icons.Filled.Close,
            null,
            Modifier
                .clickable(onClick = { onCloseClick() })
                .size(24.dp),
            colorResource(R.color.color_222222)
        )
        // The weighted spacer absorbs the header's spare height, which pushes the headline and
        // bullets to the bottom of the header area, right above the plan cards.
        Spacer(Modifier.weight(1f))
        Text(
            text = when {
                selectedOffer() == "transgpt_sub_season" -> stringResource(R.string.premium_edition_access)
                selectedOffer() == "transgpt_sub_year" -> stringResource(R.string.professional_edition_access)
                else -> stringResource(R.string.base_edition_access)
            },
            fontSize = 32.sp,
            color = colorResource(R.color.subscribe_title_color),
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(12.dp))
        SubscribeSubtitle(
            title = stringResource(R.string.subscribe_subtitle_01)
        )

        Spacer(Modifier.height(6.dp))
        SubscribeSubtitle(
            title = stringResource(R.string.subscribe_subtitle_02)
        )
        Spacer(Modifier.height(6.dp))
        SubscribeSubtitle(
            title = stringResource(R.string.unlimit_live_translate),
        )
        // The first three bullets are always shown. The fourth depends on the selection, and every
        // branch emits a spacer plus a bullet, so the header keeps the same layout height.
        when {
            selectedOffer() == "transgpt_sub_season" -> {
                Spacer(Modifier.height(6.dp))
                SubscribeSubtitle(
                    title = stringResource(R.string.subscribe_subtitle_03)
                )

            }

            selectedOffer() == "transgpt_sub_year" -> {
                Spacer(Modifier.height(6.dp))
                SubscribeSubtitle(
                    title = stringResource(R.string.subscribe_subtitle_04),
                )
            }

            else -> {
                // Alpha 0 hides the bullet but keeps its measured size. This way, switching from
                // season or year back to base does not make the headline shift.
                Spacer(Modifier.height(6.dp))
                // Fully transparent (alpha 0)
                SubscribeSubtitle(
                    title = stringResource(R.string.subscribe_subtitle_04),
                    modifier = Modifier.alpha(0f)
                )
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Lays out the plan cards according to the billing state. Only BillingLoaded uses store products;
 * the fallback branch builds its cards from fixed values.
 */
@Composable
fun SubscriptionPlan(
    billingState: BillingState,
    selectedOffer: () -> String?,
    offerSelectClick: (String) -> Unit,
) {
    when (billingState) {
        is BillingLoaded -> {
            // Each field gets weight(1f), but hidden fields emit nothing, so the visible cards
            // share the width. For example, a Basic subscriber gets season and yearly at half
            // width each, while a Medium subscriber gets only the yearly card across the full row.
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                BaselyField(
                    modifier = Modifier.weight(1f),
                    billingState = billingState,
                    selectedOffer = selectedOffer,
                    offerSelectClick = offerSelectClick,
                )
                SeasonField(
                    modifier = Modifier.weight(1f),
                    billingState = billingState,
                    selectedOffer = selectedOffer,
                    offerSelectClick = offerSelectClick,
                )
                YearlyField(
                    modifier = Modifier.weight(1f),
                    billingState = billingState,
                    selectedOffer = selectedOffer,
                    offerSelectClick = offerSelectClick,
                )
            }
        }

        is BillingLoading -> Text(
            text = stringResource(R.string.purchase_price_loading),
            fontSize = 14.sp,
            color = colorResource(R.color.color_A8A8A8)
        )

        // Fallback plans with fixed prices
        else -> Row(
            Modifier.padding(horizontal = 16.dp)
        ) {
            // The fallback cards use fixed counts, periods and US-dollar prices, plus their own
            // product ids. In the error state, the button ignores which of them is selected and
            // calls buy(null).
            PlanOutline(
                modifier = Modifier.weight(1f),
                selected = selectedOffer() == "transgpt_sub_base",
                offerSelectClick = offerSelectClick,
                productId = "transgpt_sub_base",
                content = {
                    PriceContent(
                        count = 7,
                        period = stringResource(R.string.days),
                        price = "US$0.49",
                        selected = selectedOffer() == "transgpt_sub_base",
                        title = stringResource(R.string.basic_plan_title),
                    )
                }
            )
            // Fixed 8dp gaps here, because the PlanOutline calls emit no spacers of their own,
            // unlike the loaded-state fields.
            Spacer(
                Modifier.width(8.dp)
            )
            PlanOutline(
                modifier = Modifier.weight(1f),
                selected = selectedOffer() == "transgpt_caption_base",
                offerSelectClick = offerSelectClick,
                productId = "transgpt_caption_base",
                content = {
                    PriceContent(
                        count = 1,
                        period = stringResource(R.string.month),
                        price = "US$1.99",
                        selected = selectedOffer() == "transgpt_caption_base",
                        title = stringResource(R.string.premium_plan_title),
                    )
                }
            )
            Spacer(Modifier.width(8.dp))
            PlanOutline(
                modifier = Modifier.weight(1f),
                selected = selectedOffer() == "transgpt_caption_pro",
                offerSelectClick = offerSelectClick,
                productId = "transgpt_caption_pro",
                content = {
                    PriceContent(
                        count = 1,
                        period = stringResource(R.string.year),
                        price = "US$6.99",
                        selected = selectedOffer() == "transgpt_caption_pro",
                        title = stringResource(R.string.professor_plan_title)
                    )
                }
            )
        }
    }
}

/**
 * Purchase button. The click branches on the billing state when the tap happens, and
 * selectedOffer() is read inside the click lambda, so the current selection is used rather than
 * the one from composition.
 */
@Composable
fun SubscribeButton(
    billingState: BillingState,
    buy: (FlyerProductBean?) -> Unit,
    selectedOffer: () -> String?,
) {
    // Padding is applied before this background, so the filled area is inset 24dp from each side.
    // defaultMinSize then guarantees at least 74dp of height.
    val backgroundModifier = Modifier.background(
        colorResource(R.color.colorPrimary),
        RoundedCornerShape(8.dp)
    )
    Box(
        Modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth()
            .defaultMinSize(
                minWidth = 56.dp,
                minHeight = 74.dp
            )
            .then(backgroundModifier)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = {
                when (billingState) {
                    is BillingLoaded -> {
                        // Looks up the selected id in the loaded product list. With no selection,
                        // or an id that is not in the list, buy receives null.
                        val selectedProduct =
                            billingState.data.productList.firstOrNull { it.id == selectedOffer() }
                        buy(selectedProduct)
                    }

                    is BillingError -> {
                        // In the error state buy is still called, always with null. For loading
                        // and any other state the tap does nothing.
                        buy(null)
                    }

                    else -> {}
                }
            }),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.try_subscribe_for_free),
                fontSize = 16.sp,
                color = Color.White,
                fontWeight = FontWeight.ExtraLight,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.trail_free_note),
                fontSize = 12.sp,
                color = colorResource(R.color.color_59FFFFFF),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Root of the screen. It places the header, plans, button and note in one column over a full-bleed
 * background image, and passes the billing state and selection callbacks down unchanged.
 */
@Composable
fun SubscriptionScreen(
    onCloseClick: () -> Unit,
    billingState: BillingState,
    buy: (FlyerProductBean?) -> Unit,
    selectedOffer: () -> String?,
    productSelectClick: (String) -> Unit,
) {
    Scaffold(
        content = { padding ->
            Box(
                Modifier
                    .padding(padding)
                    .paint(
                        painterResource(R.drawable.ic_subscribe_background),
                        contentScale = ContentScale.FillBounds,
                    )
            ) {
                // The plan row, button and note are measured first, and the weighted children
                // split the remaining height. The weights sum to 0.548, so the header gets about
                // 0.48/0.548, roughly 88%, of the leftover space, and the three spacers share the
                // rest.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    SubscriptionHeader(
                        modifier = Modifier.weight(0.48f),
                        onCloseClick = onCloseClick,
                        selectedOffer = selectedOffer,
                    )
                    SubscriptionPlan(
                        billingState = billingState,
                        selectedOffer = selectedOffer,
                        offerSelectClick = productSelectClick,
                    )
                    // These small weighted spacers scale the gaps with the screen height instead
                    // of using fixed dp values. Here 0.028/0.548 is about 5% of the leftover
                    // height.
                    Spacer(Modifier.weight(0.028f))
                    SubscribeButton(
                        billingState = billingState,
                        buy = buy,
                        selectedOffer = selectedOffer,
                    )
                    Spacer(Modifier.weight(0.01f))
                    CancelNote(
                        modifier = Modifier.align(
                            Alignment.CenterHorizontally,
                        )

                    )
                    // The bottom spacer keeps the cancel note off the lower edge, again as a share
                    // of the leftover height.
                    Spacer(Modifier.weight(0.03f))
                }
            }
        }
    )
}
