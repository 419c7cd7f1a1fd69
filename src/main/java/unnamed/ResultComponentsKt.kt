/*
 * Draws the cards in a list of translation history records, one composable per card kind: chat
 * answers, dictionary lookups, web translations and plain source bubbles. Chat, dictionary and web
 * cards wrap their content in CardContainer, which lets the user swipe the card sideways to
 * uncover a delete button. Each of these cards branches on history.status: 0 shows a spinner row
 * and 2 parses targetText and draws the result. Any other value draws a failure row, and the
 * dictionary and web cards add a retry button to it. The dictionary card keeps one expanded flag
 * that is shared by its three-dot icon, its popup menu and the onExpandedChange callbacks passed
 * to its actions, so any of them can close the menu.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import com.lorrovia.translate.ui.dictionary.info.Data
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dictionary.chat.ChatComplete
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import com.google.gson.Gson

/**
 * Chat card: the user's text, then a body chosen by status, then an optional subscribe banner. A
 * tap anywhere in the column calls openResult with this history. The banner follows whatever
 * status the card has, but SubscribeItem draws nothing once vipLevel returns a tier.
 */
@Composable
internal fun ChatMessage(
    appState: AppState,
    modifier: Modifier = Modifier,
    history: DictionaryHistory,
    onBackgroundEndClick: () -> Unit,
    translateClicked: (String) -> Unit,
    showSubscribe:Boolean,
    onSubscribeClick: (Boolean) -> Unit,
    vipLevel: () -> PlanTier?
) {
    val context = LocalContext.current
    CardContainer(modifier,onBackgroundEndClick) {

        Column(modifier = Modifier.clickable {
            openResult(appState, history)
        }, horizontalAlignment = Alignment.Start) {
            SourceLabel(history.sourceText)
            // status 0: still requesting, 2: result available
            if (history.status == 0) {
                RequestingField()
            } else if (history.status == 2) {
                // targetText is parsed again on every recomposition of this branch because nothing
                // is remembered, so a record whose targetText changes shows the new answer without
                // any extra step.
                val chatComplete =
                    Gson().fromJson(history.targetText, ChatComplete::class.java)
                Row(modifier = Modifier.padding(12.dp)) {
                    ResultIcon()
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        // Only the first choice is used. When the list is empty, or that choice's
                        // message or content is null, the weighted column stays blank and no
                        // translate, copy or share icons appear. Each icon acts on the content
                        // string held in it.
                        chatComplete.choices.firstOrNull()?.message?.content?.let {
                            Text(
                                text = it,
                                style = TextStyle(
                                    color = colorResource(id = R.color.colorPrimary),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Aligns the icon row to the end of the weighted column, so the icons
                            // sit under the right edge of the answer text.
                            Row(modifier = Modifier.align(Alignment.End)) {
                                Image(
                                    modifier = Modifier.clickable {
                                        translateClicked(it)
                                    },
                                    painter = painterResource(id = R.drawable.ic_translate_logo),
                                    contentDescription = null,
                                )

                                Spacer(modifier = Modifier.width(16.dp))
                                Image(
                                    modifier = Modifier.clickable {
                                        // CopyTextAction and ShareTextAction return something that
                                        // is invoked at once with (), so each tap builds a fresh
                                        // action for the current text.
                                        CopyTextAction(appState, it)()
                                    },
                                    painter = painterResource(id = R.drawable.ic_dictionary_copy),
                                    contentDescription = "Copy"
                                )
                                Spacer(modifier = Modifier.width(16.dp))
                                Image(
                                    modifier = Modifier.clickable {
                                        ShareTextAction(
                                            appState,
                                            it
                                        )()
                                    },
                                    painter = painterResource(id = R.drawable.ic_dictionary_share),
                                    contentDescription = "Share"
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                }
            } else {
                // Any status other than 0 and 2 ends up here. Unlike RequestFailed, this row has
                // no retry button, so a chat request that failed cannot be resent from the card.
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ResultIcon()
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = stringResource(
                            id = R.string.request_failed_tips
                        ),
                        color = colorResource(id = R.color.requesting_failed_color),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            // appState.activity() is passed as the Context that SubscribeItem uses when it logs
            // its click event.
            if (showSubscribe) {
                SubscribeItem(appState.activity(), onSubscribeClick, vipLevel)
            }
        }
    }

}


/**
 * Dictionary card: the looked-up word, the pronunciation, the translation, up to three definitions
 * and a wiki excerpt. Then come either inline speak, copy and share icons or a three-dot icon that
 * opens a popup menu. Tapping the column opens the full result through openResult.
 */
@Composable
internal fun DictionaryPreview(
    modifier: Modifier = Modifier,
    history: DictionaryHistory,
    appState: AppState,
    translateViewModel: DictionaryViewModel,
    onBackgroundEndClick: () -> Unit,
    showSubscribe:Boolean
) {
    // Controls whether the popup menu is shown. The three-dot icon sets it to true. The popup's
    // dismiss handler and the onExpandedChange callbacks handed to the actions and to the menu set
    // it back.
    var expanded by remember { mutableStateOf(false) }

    CardContainer(modifier, onBackgroundEndClick) {

        Column(modifier = Modifier.clickable {
            openResult(appState, history)
        }) {

            // A null targetText gives a null dictionaryData. In that case every data-driven block
            // below is skipped, and the action icons receive null.
            val dictionaryData = history.targetText?.let {
                Gson().fromJson(
                    it,
                    DictionaryData::class.java
                )
            }

            // The icon overlays the top-end corner of the title and appears only for a finished
            // result that has a wiki entry. The title's 48dp end padding leaves room for it: 12dp
            // padding + 24dp icon + 12dp padding = 48dp.
            Box {
                SourceText(history)
                if (history.status == 2) {
                    if (dictionaryData?.data?.wiki != null) {
                        ResultIcon(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(12.dp)
                        )
                    }
                }
            }

            // status 0: still requesting, 2: result available
            if (history.status == 0) {
                RequestingField()
            } else if (history.status == 2) {
                // Draws the pronunciation line, which stays absent when no pronunciation value is
                // usable.
                dictionaryData?.data?.let {
                    dictionaryDetail(detail = it, appState = appState)
                }

                Spacer(modifier = Modifier.height(8.dp))
                // A 1dp-tall Box with a background colour serves as the horizontal rule under the
                // word block, inset 12dp on both sides.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(color = colorResource(id = R.color.color_33309CFE))
                )
                Spacer(modifier = Modifier.height(12.dp))

                // A null translated value renders as an empty Text, so the spacing around it still
                // applies.
                dictionaryData?.data?.let {
                    Text(
                        text = it.translated ?: "",
                        modifier = Modifier
                            .padding(
                                start = 16.dp,
                                end = 16.dp
                            ),
                        style = TextStyle(
                            color = colorResource(id = R.color.colorPrimary),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )

                    Spacer(modifier = Modifier.height(6.dp))
                    it.definitions?.apply {
                        // An empty definitions list adds neither the heading nor the extra 12dp
                        // gap; only the 6dp spacer above is always present.
                        if (isNotEmpty()) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = stringResource(id = R.string.definitions),
                                modifier = Modifier
                                    .padding(
                                        start = 16.dp,
                                        end = 16.dp
                                    ),
                                color = colorResource(
                                    id = R.color.definitions_title_color
                                ),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // at most the first three definitions are shown
                            take(3).forEach { definition ->
                                Row(
                                    modifier = Modifier.padding(
                                        start = 16.dp,
                                        end = 16.dp
                                    ),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The speech part is drawn only when it is non-empty. The 12dp
                                    // spacer after it is always drawn, so a definition without a
                                    // speech part starts 12dp in from the padding.
                                    definition.speechPart?.let { text ->
                                        if (text.isNotEmpty()) {
                                            Text(
                                                text = text,
                                                color = colorResource(
                                                    id = R.color.speechpart_text_color
                                                ),
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Normal,
                                                softWrap = true
                                            )
                                        }
                                    }

                                    Spacer(modifier = Modifier.width(12.dp))

                                    definition.target?.let { text ->
                                        if (text.isNotEmpty()) {
                                            Text(
                                                text = text,
                                                color = colorResource(
                                                    id = R.color.pron_text_color
                                                ),
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Medium,
                                                softWrap = true
                                            )
                                        }
                                    }
                                }
                            }

                        }

                    }

                    // The wiki excerpt is clipped to three lines with an ellipsis. A null or empty
                    // excerpt adds nothing, not even its 12dp spacer.
                    it.wiki?.content?.let { content ->
                        if (content.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = content,
                                modifier = Modifier
                                    .padding(
                                        start = 16.dp,
                                        end = 16.dp
                                    ),
                                color = colorResource(id = R.color.pron_text_color),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                            )
                        }
                    }
                }


                // With showSubscribe true, speak, copy and share appear as inline icons on the end
                // side. Otherwise a single three-dot icon is shown, and it only sets expanded,
                // which opens the popup.
                if (showSubscribe) {
                    Row(
                        modifier = Modifier
                            .padding(
                                start = 16.dp,
                                end = 16.dp
                            )
                            .height(IntrinsicSize.Min)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        Image(
                            modifier = Modifier.clickable {
                                // Each action gets the card's parsed data, which may be null, and
                                // a callback that writes expanded. This lets the action close the
                                // popup through the same flag that the menu uses.
                                SpeakDataAction(
                                    dictionaryData,
                                    history, translateViewModel, appState,
                                    onExpandedChange = {
                                        expanded = it
                                    }
                                )()
                            },
                            painter = painterResource(id = R.drawable.ic_dictionary_speak),
                            contentDescription = "Speak"
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Image(
                            modifier = Modifier.clickable {
                                CopyDataAction(
                                    appState,
                                    dictionaryData,
                                    onExpandedChange = {
                                        expanded = it
                                    }
                                )()

                            },
                            painter = painterResource(id = R.drawable.ic_dictionary_copy),
                            contentDescription = "Copy"
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                        Image(
                            modifier = Modifier.clickable {
                                ShareDataAction(
                                    appState,
                                    dictionaryData,
                                    onExpandedChange = {
                                        expanded = it
                                    }
                                )()
                            },
                            painter = painterResource(id = R.drawable.ic_dictionary_share),
                            contentDescription = "Share"
                        )
                    }
                } else {
                    Image(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(
                                start = 16.dp,
                                end = 16.dp
                            )
                            .size(24.dp)
                            .clickable {
                                expanded = true
                            }
                            .align(Alignment.End)
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                if (expanded) {
                    // The popup is anchored to the bottom end of the card column. Its offset is an
                    // IntOffset in pixels, not dp, so it moves 24px left and 48px up whatever the
                    // screen density. Because it is focusable and dismisses on back press and on
                    // outside taps, both of those reset expanded through onDismissRequest.
                    Popup(
                        alignment = Alignment.BottomEnd,
                        offset = IntOffset(-24, -48),
                        onDismissRequest = {
                            expanded = false
                        },
                        properties = PopupProperties(
                            focusable = true,
                            dismissOnBackPress = true,
                            dismissOnClickOutside = true
                        )
                    ) {
                        // The menu reports back through onExpandedChange, so choosing an entry can
                        // set expanded to false and remove the popup from composition.
                        DictionaryMoreMenu(
                            dictionaryData,
                            translateViewModel,
                            appState,
                            history,
                            onExpandedChange = {
                                expanded = it
                            }
                        )
                    }

                }


            } else {
                // Covers every status other than 0 and 2, and shows the failure row with its retry
                // button.
                RequestFailed(
                    appState,
                    translateViewModel,
                    history
                )
            }
        }

    }

}

/**
 * Emits three children straight into the caller's layout: a 16dp gap, a 1dp vertical divider and
 * another 16dp gap. fillMaxHeight needs a parent with a bounded height, such as a Row sized with
 * IntrinsicSize.Min, for the divider to reach its full length. The 4dp vertical padding keeps the
 * line short of the row's top and bottom edges.
 */
@Composable
private fun DividerSpace(
) {
    Spacer(modifier = Modifier.width(16.dp))

    Divider(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .fillMaxHeight()
            .width(1.dp),
        color = colorResource(id = R.color.dictionary_more_divider_color)
    )

    Spacer(modifier = Modifier.width(16.dp))

}

/**
 * Plain bubble holding only the source text, drawn with a horizontal gradient fill and a gradient
 * border. It is not wrapped in CardContainer, so it has no swipe-to-delete. RoundedCornerShape
 * takes topStart, topEnd, bottomEnd, bottomStart in that order, so only the top-start corner is
 * sharp, at 4dp, while the others are 18dp. Background and border use the same shape so the border
 * follows the rounded outline.
 */
@Composable
internal fun NativePreview(
    history: DictionaryHistory
) {
    Box(
        modifier = Modifier
            .background(
                brush = Brush.horizontalGradient(
                    listOf(
                        colorResource(id = R.color.native_text_start_color),
                        colorResource(id = R.color.native_text_end_color),
                    )
                ),
                shape = RoundedCornerShape(4.dp, 18.dp, 18.dp, 18.dp),
            )
            .border(
                width = 0.5.dp,
                brush = Brush.horizontalGradient(
                    listOf(
                        colorResource(id = R.color.native_start_border_color),
                        colorResource(id = R.color.native_end_border_color),
                    )
                ),
                shape = RoundedCornerShape(4.dp, 18.dp, 18.dp, 18.dp),
            )
            .padding(
                start = 16.dp,
                top = 12.dp,
                end = 16.dp,
                bottom = 12.dp
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = history.sourceText,
            color = colorResource(id = R.color.video_title_color),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }

}


/**
 * Failure row with a retry button. The spacer with weight 1 pushes the retry icon to the end of
 * the row, leaving a 12dp margin after it.
 */
@Composable
internal fun RequestFailed(
    appState: AppState,
    translateViewModel: DictionaryViewModel,
    history: DictionaryHistory
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ResultIcon()
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = stringResource(
                id = R.string.request_failed_tips
            ),
            color = colorResource(id = R.color.requesting_failed_color),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.weight(1f))
        Image(modifier = Modifier.clickable {
            // Retry sends the record's own text, languages, msgType and id back to getTranslate
            // with retry = true. The request is therefore tied to this existing history entry
            // rather than to a new one.
            translateViewModel.getTranslate(
                activity = appState.activity(),
                text = history.sourceText,
                sourceLanguage = history.sourceLanguage,
                targetLanguage = history.targetLanguage,
                msgType = history.msgType,
                retry = true,
                id = history.id
            )
        }, painter = painterResource(id = R.drawable.ic_retry), contentDescription = "Retry")
        Spacer(modifier = Modifier.width(12.dp))
    }
}

/**
 * Loading row: the app mark followed by a small spinner, with the same 12dp padding as the result
 * and failure rows, so switching states does not shift the icon.
 */
@Composable
internal fun RequestingField() {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ResultIcon()
        Spacer(modifier = Modifier.width(12.dp))
        LoadingIndicator()
    }
}

/**
 * Banner that invites the user to subscribe. The early return means it renders only while vipLevel
 * returns null.
 */
@Composable
private fun SubscribeItem(
    context: Context,
    onSubscribeClick: (Boolean) -> Unit,
    vipLevel: () -> PlanTier?
) {
    // already subscribed: nothing to offer
    if (vipLevel() != null) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        colorResource(id = R.color.try_new_feature_top_color),
                        colorResource(id = R.color.try_new_feature_bottom_color),
                    )
                )
            )
            .clickable {
                // The click is logged under a fixed event name before the callback runs, so the
                // event is recorded even if the callback leaves the screen.
                Analytics5.logEvent(
                    context = context,
                    eventName = "MA_subscription_item_click"
                )
                // vipLevel is read again at click time. The banner is only drawn when it returned
                // null, so the elvis default usually yields true. isTrial() decides the value only
                // if a tier appeared between composition and the tap.
                onSubscribeClick(
                    vipLevel()?.isTrial() ?: true
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        Image(
            painter = painterResource(id = R.drawable.ic_vip_introduce_logo),
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
        ) {
            Text(
                text = stringResource(id = R.string.start_free_trail),
                style = TextStyle(
                    color = colorResource(id = R.color.white),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(id = R.string.go_pro_unlock),
                style = TextStyle(
                    color = colorResource(id = R.color.white),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}

/**
 * Web translation card: it shows the source text and then, for status 2, a fixed 228dp web view
 * with the app mark over its top-start corner. A tap on the column builds a TransWebOpener for
 * this history and invokes it at once.
 */
@Composable
fun WebTranslate(
    modifier: Modifier = Modifier,
    history: DictionaryHistory,
    translateViewModel: DictionaryViewModel,
    appState: AppState,
    onBackgroundEndClick: () -> Unit,
) {
    CardContainer(modifier,onBackgroundEndClick) {
        Column(modifier = Modifier.clickable {
            TransWebOpener(history, appState)()
        }) {
            SourceLabel(history.sourceText)
            // status 2: result available, 0: still requesting
            if (history.status == 2) {
                Box {
                    // The factory runs when the view first enters composition, and update is
                    // empty. A later change to history does not rebuild or reload the existing web
                    // view while it stays in composition.
                    AndroidView(
                        factory = { context ->
                            WebViewFactory(history).createWebView(context)
                        },
                        modifier = Modifier.height(228.dp),
                        update = { }
                    )

                    // The Box's default alignment is top-start, so the mark sits over the web
                    // view's top-start corner, 16dp in from both edges.
                    ResultIcon(modifier = Modifier.padding(16.dp))
                }
            } else if (history.status == 0) {
                RequestingField()
            } else {
                RequestFailed(
                    appState,
                    translateViewModel,
                    history = history
                )
            }
        }
    }

}

/**
 * A chat card. Dragging it to the start reveals a delete button at its end, which calls
 * onBackgroundEndClick.
 */
@Composable
internal fun CardContainer(
    modifier: Modifier = Modifier,
    onBackgroundEndClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // The width of the revealed delete area, converted to pixels once per composition. For
    // example, at density 2.5 it is 180px.
    val revealWidth = with(LocalDensity.current) { 72.dp.toPx() }
    // The horizontal shift of the foreground card in pixels. The drag callback keeps it between
    // -revealWidth and 0, so the card can only slide toward the start and never past the delete
    // area.
    var offsetX by remember { mutableStateOf(0f) }
    Box(modifier = modifier) {
        // The background layer takes the parent's size and draws the delete icon at its end. It is
        // declared before the foreground box, so it is drawn underneath and shows only where the
        // card has slid away.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(colorResource(id = R.color.requesting_failed_color)),
            contentAlignment = Alignment.CenterEnd
        ) {
            Image(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete",
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .clickable { onBackgroundEndClick() }
            )
        }
        // The foreground layer moves by offsetX and is drawn on top. Worked example with
        // revealWidth = 180px: releasing at -100 snaps to -180 because -100 < -90, while releasing
        // at -80 snaps back to 0. A fast drag is clamped by coerceIn, so it never goes beyond
        // -180.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.roundToInt(), 0) }
                .background(colorResource(id = R.color.white))
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        offsetX = (offsetX + delta).coerceIn(-revealWidth, 0f)
                    },
                    // Settles open or closed, whichever is nearer.
                    onDragStopped = {
                        offsetX = if (offsetX < -revealWidth / 2) -revealWidth else 0f
                    }
                )
        ) {
            // The card content lives in the foreground box, so its clickables slide with it and
            // cover the delete icon while the card is closed.
            content()
        }
    }
}

// The user's text at the top of a chat card.
@Composable
internal fun SourceLabel(text: String) {
    // There is no bottom padding; whatever row follows provides its own 12dp top padding.
    Text(
        text = text,
        modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
        color = colorResource(id = R.color.color_222222),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}

// The looked-up word of a dictionary card.
@Composable
internal fun SourceText(history: DictionaryHistory) {
    // Long words are limited to three lines with an ellipsis. The 48dp end padding keeps the text
    // clear of the icon that can overlay the top-end corner.
    Text(
        text = history.sourceText,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 48.dp),
        color = colorResource(id = R.color.color_222222),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis
    )
}

// The app's mark beside a result.
@Composable
internal fun ResultIcon(modifier: Modifier = Modifier) {
    // The caller's modifier comes before size, so padding given by the caller sits outside the
    // 24dp image. With 12dp padding, the icon takes up a 48dp square.
    Image(
        painter = painterResource(id = R.drawable.ic_translate_logo),
        contentDescription = null,
        modifier = modifier.size(24.dp)
    )
}

@Composable
internal fun LoadingIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = colorResource(id = R.color.colorPrimary),
        strokeWidth = 2.dp
    )
}

/**
 * The pronunciation line of a dictionary result, when the server gave one.
 */
@Composable
internal fun dictionaryDetail(detail: Data, appState: AppState) {
    // The first non-null value wins, even when it is empty. For example, if pronunciation is ""
    // and us_pron is "abc", then "" is chosen and the check below hides the line.
    val pronunciation = detail.pronunciation ?: detail.us_pron ?: detail.uk_pron
    if (!pronunciation.isNullOrEmpty()) {
        // The value is wrapped in slashes, so "abc" renders as "/abc/".
        Text(
            text = "/$pronunciation/",
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
            color = colorResource(id = R.color.pron_text_color),
            fontSize = 12.sp
        )
    }
}

// The three-dot menu of a dictionary card: speak, copy and share; each closes the menu.
@Composable
internal fun DictionaryMoreMenu(
    dictionaryData: DictionaryData?,
    translateViewModel: DictionaryViewModel,
    appState: AppState,
    history: DictionaryHistory,
    onExpandedChange: (Boolean) -> Unit
) {
    // Starts true each time the menu enters composition, because the popup content leaves
    // composition whenever expanded is false. It is handed to DictionaryCardContainer. When that
    // code sets it to false, the effect keyed on the value restarts and reports false to the card,
    // which closes the popup.
    val expandedState = remember { mutableStateOf(true) }
    LaunchedEffect(expandedState.value) {
        if (!expandedState.value) onExpandedChange(false)
    }
    // DictionaryCardContainer returns something that is invoked right away with (), and that call
    // draws the menu content.
    DictionaryCardContainer(dictionaryData, translateViewModel, appState, history, expandedState)()
}

// The line between the action icons of a card.
@Composable
internal fun ActionSeparator() = DividerSpace()
