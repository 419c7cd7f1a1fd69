/*
 * Builds the main screen: a horizontal pager with one page per TabType entry, and a bottom tab bar
 * that scrolls it. The chat page also handles the incoming DeeplinkAction, either by scrolling to
 * the tab it names or by starting another activity. Every scroll is launched on
 * appState.coroutineScope against the one pagerState, so the tab bar, ChatScreen's onTabSelected
 * callback and deeplinks all move the same pager. ChatScreen can hide the tab bar through a flag
 * that the bottom row reads.
 */
package unnamed

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import com.lorrovia.translate.ui.setting.lockscreen.LockScreenSettingActivity
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun PagerScreen(
    appState: AppState,
    deeplinkAction: DeeplinkAction,
    onSubscribeClick: (String) -> Unit,
) {
    // The entries are remembered once, so page index i always means pages[i]. The tab bar loop and
    // each indexOf lookup depend on this order; for example, if CHAT is the first entry,
    // indexOf(TabType.CHAT) returns 0.
    val pages = remember { TabType.values() }
    val pagerState = rememberPagerState { pages.size }
    // Keyed on Unit, so onPagerScreenShown runs once when PagerScreen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        appState.mainController.onPagerScreenShown()
    }
    // Starts as true, so the tab bar shows until ChatScreen reports otherwise through
    // navigationBarVisible.
    var isChatSheetShown by remember { mutableStateOf(true) }
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top
    ) {
        // Setting beyondViewportPageCount to pages.size keeps every page composed while it is off
        // screen. Because of this, the chat page's deeplink effect can run even while another tab
        // is showing.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            beyondViewportPageCount = pages.size
        ) {
            when (pages[it]) {
                TabType.CHAT -> {
                    // Keyed on deeplinkAction, so the effect runs again only when an action that
                    // is not equal to the last one arrives. It lives inside the chat page, so it
                    // runs only while that page is composed.
                    LaunchedEffect(deeplinkAction) {
                        when (deeplinkAction) {
                            is DeeplinkAction.OpenChat -> appState.coroutineScope.launch {
                                // OpenChat, ChatWithText and ChatRequest all just scroll to the
                                // chat page here. ChatScreen also receives the same
                                // deeplinkAction.
                                val index = pages.indexOf(TabType.CHAT)
                                pagerState.animateScrollToPage(index)
                            }

                            is DeeplinkAction.Ignored -> {}
                            is DeeplinkAction.ChatWithText -> appState.coroutineScope.launch {
                                val index = pages.indexOf(TabType.CHAT)
                                pagerState.animateScrollToPage(index)

                            }

                            is DeeplinkAction.ChatRequest -> appState.coroutineScope.launch {
                                val index = pages.indexOf(TabType.CHAT)
                                pagerState.animateScrollToPage(index)

                            }

                            is DeeplinkAction.OpenLive -> {
                                appState.coroutineScope.launch {
                                    val index = pages.indexOf(TabType.LIVE)
                                    pagerState.animateScrollToPage(index)

                                }
                                // This runs right after the scroll is launched, not after it
                                // finishes, because launch returns at once.
                                deeplinkAction.onOpen()
                            }

                            is DeeplinkAction.OpenMe -> appState.coroutineScope.launch {
                                pagerState.animateScrollToPage(pages.indexOf(TabType.ME))
                                // This check runs in the same coroutine, after animateScrollToPage
                                // returns. As a result, the lock screen settings activity starts
                                // only once the pager has reached the ME tab, and only when
                                // pageType equals "301".
                                if (deeplinkAction.pageType == "301")
                                    appState.context.startActivity(Intent(appState.context, LockScreenSettingActivity::class.java))
                            }

                            is DeeplinkAction.OpenDictionaryResult -> appState.context.startActivity(
                                DictionaryTranslateResultActivity.createIntent(
                                    appState.context, deeplinkAction.sourceText, deeplinkAction.targetText,
                                    deeplinkAction.sourceLanguage, deeplinkAction.targetLanguage, viaInfo = "FL_translate_unfold"
                                )
                            )

                            is DeeplinkAction.OpenResult -> {
                                // Uses the createIntent overload that takes the result id, message
                                // and word flag, passed by name.
                                val intent = DictionaryTranslateResultActivity
                                    .createIntent(
                                        context = appState.context,
                                        resultId = deeplinkAction.resultId,
                                        msg = deeplinkAction.msg,
                                        sourceText = deeplinkAction.sourceText,
                                        isWordValue = deeplinkAction.isWordValue
                                    )
                                appState.context.startActivity(intent);
                            }
                        }
                    }
                    // navigationBarVisible writes the flag that shows or hides the tab bar.
                    // onTabSelected takes a page index and scrolls to it the same way a tab tap
                    // does.
                    ChatScreen(
                        appState = appState,
                        onSubscribeClick = onSubscribeClick,
                        deeplinkAction = deeplinkAction,
                        navigationBarVisible = { isChatSheetShown = it },
                        onTabSelected = {
                            appState.coroutineScope.launch {
                                pagerState.animateScrollToPage(it)
                            }
                        }
                    )
                }


                TabType.LIVE -> {
                    LiveScreen(appState = appState)
                }

                TabType.ME -> {
                    SettingsScreen(appState)
                }
            }
        }
        // The tab bar is hidden while the keyboard is open or the chat sheet asks for it
        if (!WindowInsets.isImeVisible && isChatSheetShown) {
            // Fixed at 56dp tall with a white background. It is removed from composition entirely,
            // not just made invisible, while the keyboard is open or the flag is false.
            Row(
                modifier = Modifier
                    .height(56.dp)
                    .background(colorResource(R.color.white)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each index gets a Box with weight 1f, so the tabs split the row width equally.
                for (it in pages.indices) {
                    // Reading currentPage subscribes this row to pager state, so the highlighted
                    // icon follows swipes as well as taps.
                    val selected = it == pagerState.currentPage
                    Box(
                        Modifier
                            .weight(1f)
                            .clickable {
                                appState.coroutineScope.launch {
                                    // A tap scrolls with animation. Tapping the tab that is
                                    // already selected just scrolls to the page it is on.
                                    pagerState.animateScrollToPage(it)
                                }
                            }
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        // contentDescription is null, so accessibility services get no label for
                        // the tab icons.
                        Image(
                            painter = painterResource(
                                if (selected) pages[it].selectedIcon else pages[it].unselectedIcon
                            ),
                            contentDescription = null
                        )
                        // Shown whenever the entry's hasBadge is true, no matter which tab is
                        // selected. RoundedCornerShape(100) means 100 percent corner rounding,
                        // which turns the 8dp square into a dot at the top end of the tab.
                        if (pages[it].hasBadge) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(8.dp)
                                    .background(
                                        colorResource(R.color.colorPrimary),
                                        RoundedCornerShape(100)
                                    )
                            )
                        }
                    }
                }
            }
        }
    }
}
