/*
 * Builds the chat translation screen: a reversed message list, an input row, a language top bar
 * and several one-off overlays, all driven by state held in ChatScreen. The single inputMode value
 * switches between typing, listening, the camera and GPT-4, and LaunchedEffects keyed on it toggle
 * the navigation bar and start listening or ask for the microphone. Typed text, finished speech,
 * camera text and deeplink text all go through sendTranslateRequest, which orders the language
 * pair by isSwapped, calls chatViewModel.translate and scrolls the list back to item 0.
 * Preferences decide whether the offline-model offer and the examples card appear, and the
 * examples card reports the rectangle the hand-guide overlay cuts out. Small helpers at the end
 * read or write MutableState objects and wrap permission and notification calls.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryHistory
import com.lorrovia.translate.ui.tool.setNotificationState
import java.util.Locale
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import com.lorrovia.translate.ui.guide.UserGuideActivity
import com.lorrovia.subscription.SubscriptionActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * All screen state lives in remembered vars here, and the child composables get it through values
 * and lambdas. The isImeVisible default reads the window insets at the call site, so a caller can
 * pass a fixed value instead.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalComposeUiApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    appState: AppState,
    speechViewModel: SpeechViewModel = viewModel(),
    onSubscribeClick: (String) -> Unit,
    deeplinkAction: DeeplinkAction,
    isImeVisible: Boolean = WindowInsets.isImeVisible,
    navigationBarVisible: (Boolean) -> Unit,
    onTabSelected: (Int) -> Unit
) {
    val dictionaryViewModel = appState.dictionaryViewModel
    val chatViewModel = appState.chatViewModel
    // Collected here and passed down as a value, so the top bar's badge recomposes whenever the
    // subscription manager emits a new tier.
    val subscriptionState by appState.subscriptionManager.state.collectAsState()
    val focusManager = LocalFocusManager.current
    // needsOfflineLanguage is read only when this state is first created. Later writes to the
    // preference do not change it; only the dialog's two callbacks set it false.
    var showOfflineDialog by remember { mutableStateOf(needsOfflineLanguage(appState.context)) }
    var showDownloadCompleteDialog by remember { mutableStateOf(false) }
    if (showOfflineDialog) {
        // An empty onDismissRequest means back and outside taps cannot close this dialog. Only its
        // two buttons hide it.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // When the offline download completes, the download-complete sheet at the bottom of
            // the screen opens.
            OfflineLanguageDialog(appState, dictionaryViewModel, {
                showOfflineDialog = false
                showDownloadCompleteDialog = true
            }, { showOfflineDialog = false })
        }
    }
    // The same list state goes to every message row, to the guide item and to
    // sendTranslateRequest, so any of them can scroll the reversed list back to index 0, the
    // bottom row.
    val listState = rememberLazyListState()
    // The text lives here rather than in InputRow so that onSendClick can read it and clear it.
    // InputRow only gets a getter and a setter.
    var inputText by remember { mutableStateOf("") }
    var inputMode by remember { mutableStateOf(InputMode.Text) }
    // Runs on every change of mode. The navigation bar is hidden only while the camera overlay
    // (Image) covers the screen; Text, Speech and GPT4 show it.
    LaunchedEffect(inputMode) {
        navigationBarVisible(inputMode != InputMode.Image)
    }
    // Starts true, so the examples card appears in the first frame. The effect below then replaces
    // it with the stored preference.
    var showFeatureIntro by remember { mutableStateOf(true) }
    // Keyed on Unit, so the preload and the preference read happen once each time ChatScreen
    // enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        nativeAdManager(appState.context).preload(appState.context, "NATIVE_AD_PLACEMENT_ID_1")
        showFeatureIntro = isFeatureIntroEnabled()
    }
    val speechResults by speechViewModel.results.collectAsState()
    // Recognised speech fragments joined into one text
    val speechText: String? by remember {
        // Appends the second element of each result pair in list order. For example, seconds "Good
        // " and "morning" give "Good morning". A null result list gives null, and an empty list
        // gives "".
        derivedStateOf {
            val results = speechResults
            if (results != null) {
                val builder = StringBuilder()
                for (result in results) {
                    builder.append(result.second)
                }
                builder.toString()
            } else {
                null
            }
        }
    }
    val messages = chatViewModel.messages
    // Only a denial is handled. It returns the mode to Text, which removes the speech dialog.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            inputMode = InputMode.Text
        }
    }
    // Re-runs whenever the joined speech text changes. Each new non-empty value sends a Speech
    // translate request with the current language pair. Null or empty text sends nothing.
    LaunchedEffect(speechText) {
        AppLogger.d("cjslog", "speech result:$speechText")
        if (!speechText.isNullOrEmpty()) {
            appState.coroutineScope.launch {
                inputMode = InputMode.Text
            }
            sendTranslateRequest(
                dictionaryViewModel,
                chatViewModel,
                appState,
                listState,
                appState.context,
                speechText!!,
                TranslatorKind.Speech
            )
        }
    }
    // Only entering Speech does anything here. Listening starts in the current source language if
    // RECORD_AUDIO is already granted; otherwise the permission prompt opens. Cancel and stop come
    // from the speech dialog.
    LaunchedEffect(inputMode) {
        if (inputMode == InputMode.Speech) {
            if (hasPermission(appState.context, "android.permission.RECORD_AUDIO")) {
                speechViewModel.startListening(dictionaryViewModel.sourceLanguage.value)
            } else {
                permissionLauncher.launch("android.permission.RECORD_AUDIO")
            }
        }
    }
    // Defaults to true until the flow emits. It orders the camera's language pair and the top
    // bar's two labels.
    val isSourceFirst by dictionaryViewModel.isSourceFirst.collectAsState(initial = true)
    // GPT-4 mode opens after the paywall comes back with RESULT_OK.
    val gpt4Launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            inputMode = InputMode.GPT4
        }
    }
    // Passed to the camera overlay. Both of the overlay's exits reset it to null.
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // Re-runs when deeplinkAction changes. For OpenChat, a function string other than the three
    // listed leaves the mode as it is. ChatWithText sends its text as a Text request unless
    // PackageUtils.isBlankText rejects it.
    LaunchedEffect(deeplinkAction) {
        when (deeplinkAction) {
            is DeeplinkAction.OpenChat -> {
                when (deeplinkAction.function) {
                    "speech" -> inputMode = InputMode.Speech
                    "scan" -> inputMode = InputMode.Image
                    "dictionary" -> inputMode = InputMode.Text
                }
            }
            is DeeplinkAction.Ignored -> {}
            is DeeplinkAction.ChatWithText -> {
                if (!PackageUtils.isBlankText(deeplinkAction.text)) {
                    sendTranslateRequest(
                        dictionaryViewModel,
                        chatViewModel,
                        appState,
                        listState,
                        appState.context,
                        deeplinkAction.text,
                        TranslatorKind.Text
                    )
                }
            }
            else -> {}
        }
    }
    // When the keyboard appears, the list scrolls to item 0 so the newest row stays in view above
    // it. Nothing happens when the keyboard hides.
    LaunchedEffect(isImeVisible) {
        if (isImeVisible) {
            appState.coroutineScope.launch {
                listState.animateScrollToItem(0)
            }
        }
    }
    // Holds the guide rectangle in pixels, relative to the outer Column, as reported by
    // ChatGuideItem. It stays Rect.Zero until the first report, so until then the cut-out has no
    // area.
    var guideRect by remember { mutableStateOf(Rect.Zero) }
    var guideCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Seeded once from appState.showHandGuide. After that, only the overlay's gesture handler
    // changes it.
    var showHandGuide by remember { mutableStateOf(appState.showHandGuide) }
    var nativeAdView by remember { mutableStateOf<View?>(null) }
    // The ad is requested once per composition entry. The load callback stores the resulting View,
    // which only the download-complete sheet shows. Leaving composition releases the manager.
    DisposableEffect(Unit) {
        val adManager = nativeAdManager(appState.context)
        adManager.load("NATIVE_AD_PLACEMENT_ID_2") { view -> nativeAdView = view }
        onDispose {
            adManager.release()
        }
    }
    Box {
        // Updated after every layout pass. Because this Column is the Box's first child at its
        // top-left corner, rectangles measured against it line up with the overlay drawn over the
        // same Box.
        Column(modifier = Modifier.onGloballyPositioned { guideCoordinates = it }) {
            ChatTopBar(
                appState,
                { isSource ->
                    val intent = SheetActivity.createIntent(appState.context, if (isSource) 7 else 8, false, fromGuide = false)
                    appState.languageSheetLauncher.launch(intent)
                },
                { isSourceFirst },
                dictionaryViewModel,
                {
                    // A subscriber enters GPT-4 mode at once; others go through the paywall.
                    if (SubscriptionChecker.isSubscribed()) {
                        inputMode = InputMode.GPT4
                    } else {
                        gpt4Launcher.launch(Intent(appState.context, SubscriptionActivity::class.java))
                    }
                },
                subscriptionState
            )
            Spacer(modifier = Modifier.height(12.dp))
            Box {
                Column {
                    // With reverseLayout, index 0 is drawn at the bottom and the list starts
                    // scrolled there. A later item, such as the guide item, appears above the
                    // rows.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = listState,
                        reverseLayout = true,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Rows are keyed by message id, so a row keeps its state when messages are
                        // inserted before it. Compose's lazy list throws if two messages share an
                        // id.
                        items(count = messages.size, key = { index -> messages[index].id }) { index ->
                            ChatMessageItem(
                                message = messages[index],
                                appState = appState,
                                chatViewModel = chatViewModel,
                                listState = listState,
                                onSubscribeClick = onSubscribeClick
                            )
                        }
                        // The guide item comes after every message, so in the reversed layout it
                        // sits above the oldest message, at the top of the scroll range.
                        item {
                            ChatGuideItem(
                                guideCoordinates = guideCoordinates,
                                onGuideRectChange = { guideRect = it },
                                showFeatureIntro = showFeatureIntro,
                                appState = appState,
                                chatViewModel = chatViewModel,
                                listState = listState
                            )
                        }
                    }
                    InputRow(
                        appState = appState,
                        inputText = { inputText },
                        onValueChange = { inputText = it },
                        cameraClicked = { inputMode = InputMode.Image },
                        onSendClick = {
                            focusManager.moveFocus(FocusDirection.Next)
                            EventReporter.report(appState.context, "MA_send_click", mapOf("type" to inputMode.name))
                            if (inputText.trim().toString().length > 0) {
                                // Reached only for non-blank text, since "   " trims to length 0
                                // and is simply cleared below. Only Text and GPT4 modes have a
                                // branch, so text sent from another mode is dropped when inputText
                                // is reset.
                                if (inputMode == InputMode.Text) {
                                    sendTranslateRequest(
                                        dictionaryViewModel,
                                        chatViewModel,
                                        appState,
                                        listState,
                                        appState.context,
                                        inputText,
                                        TranslatorKind.Text
                                    )
                                } else if (inputMode == InputMode.GPT4) {
                                    // GPT messages bypass sendTranslateRequest: there is no
                                    // language pair, and the scroll starts at once instead of
                                    // after the 500 ms delay.
                                    chatViewModel.sendGptMessage(inputText)
                                    appState.coroutineScope.launch {
                                        listState.animateScrollToItem(0)
                                    }
                                }
                            }
                            inputText = ""
                        },
                        speechClicked = { inputMode = InputMode.Speech }
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // The camera fills this inner Box over the list and the input row. Its first
                // language is the source when sourceFirst is true, otherwise the target, matching
                // the top bar's order.
                if (inputMode == InputMode.Image) {
                    val sourceFirst = isSourceFirst
                    val sourceLanguage by dictionaryViewModel.sourceLanguage.collectAsState()
                    val targetLanguage by dictionaryViewModel.targetLanguage.collectAsState()
                    // The arguments are, in order: the close callback, the two languages, the
                    // snackbar host, the recognised-text callback and the current imageUri.
                    CameraScreenHelper.CameraScreen(
                        Modifier.fillMaxSize(),
                        {
                            inputMode = InputMode.Text
                            imageUri = null
                        },
                        if (sourceFirst) sourceLanguage else targetLanguage,
                        if (sourceFirst) targetLanguage else sourceLanguage,
                        appState.snackbarHostState,
                        { text ->
                            inputMode = InputMode.Text
                            // Camera text goes out as TranslatorKind.Text, the same kind as typed
                            // input. The mode is set back to Text before the request is sent.
                            sendTranslateRequest(
                                dictionaryViewModel,
                                chatViewModel,
                                appState,
                                listState,
                                appState.context,
                                text,
                                TranslatorKind.Text
                            )
                            imageUri = null
                        },
                        imageUri
                    )
                } else if (inputMode == InputMode.Speech) {
                    // Dismissing the speech dialog cancels listening and returns to Text mode; only
                    // the stop action sends what was heard.
                    AlertDialog(
                        onDismissRequest = {
                            speechViewModel.cancelListening()
                            inputMode = InputMode.Text
                        },
                        modifier = Modifier.slideFrom(SlideDirection.BOTTOM),
                        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
                    ) {
                        // The Box fills the dialog so that SpeechPanel can be aligned to its
                        // bottom edge.
                        Box(modifier = Modifier.fillMaxSize()) {
                            SpeechPanel(
                                Modifier.align(Alignment.BottomCenter),
                                speechViewModel,
                                {
                                    // The panel's close icon does the same as dismissing the
                                    // dialog: listening is cancelled and the mode returns to Text.
                                    speechViewModel.cancelListening()
                                    inputMode = InputMode.Text
                                },
                                {
                                    // This lambda only stops listening and leaves Speech mode. The
                                    // request itself is sent by the effect keyed on speechText
                                    // whenever the results change.
                                    speechViewModel.stopListening()
                                    inputMode = InputMode.Text
                                }
                            )
                        }
                    }
                }
            }
        }
        // The overlay and the hand animation draw above everything in the outer Box, in this
        // order, while showHandGuide is true.
        if (showHandGuide) {
            // Dimmed overlay with a cut-out around the guided area; touches inside the cut-out pass through
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInteropFilter { !guideRect.contains(Offset(it.x, it.y)) }
                    .pointerInput(Unit) {
                        // A press that reaches this handler hides the guide for the rest of this
                        // composition and tells appState it has been shown. It is seen before the
                        // content below takes it, and the guide goes once the press ends, so that a
                        // tap inside the hole still reaches that content.
                        awaitEachGesture {
                            awaitFirstDown(pass = PointerEventPass.Initial)
                            waitForUpOrCancellation(PointerEventPass.Final)
                            showHandGuide = false
                            // Runs once per press, at the first release or cancel, so a single tap
                            // both hides the guide and records it through appState.
                            appState.onHandGuideShown()
                        }
                    }
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .background(Color.Black)
                    .drawWithContent {
                        drawContent()
                        // Because the layer is composited offscreen (set above), a transparent
                        // rounded rect drawn with BlendMode.Clear erases the black background
                        // inside guideRect, leaving a hole with 16 dp corners. The clear stays
                        // confined to this overlay's own pixels.
                        drawRoundRect(
                            color = Color.Transparent,
                            topLeft = Offset(guideRect.left, guideRect.top),
                            size = Size(guideRect.width, guideRect.height),
                            cornerRadius = CornerRadius(16.dp.toPx()),
                            blendMode = BlendMode.Clear
                        )
                    }
            )
            // Placed exactly over the hole: the offset is in pixels, and the size is converted to
            // dp with pxToDp. For example, a 300 px wide rect at density 2.5 gives 120 dp.
            Box(
                modifier = Modifier
                    .offset { IntOffset(guideRect.left.toInt(), guideRect.top.toInt()) }
                    .size(pxToDp(guideRect.width).dp, pxToDp(guideRect.height).dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                val composition by rememberLottieComposition(LottieCompositionSpec.Asset("hand_guide.zip"))
                // Int.MAX_VALUE iterations makes the asset loop for as long as the guide is shown.
                val progress by animateLottieCompositionAsState(composition, iterations = Int.MAX_VALUE)
                LottieAnimation(composition, progress)
            }
        }
        // Both launchers are declared outside the sheet's if block. They therefore stay registered
        // after the close icon hides the sheet and while their results come back.
        val userGuideLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // The tab index comes from the declaration order of TabType.
                onTabSelected(TabType.values().indexOf(TabType.LIVE))
            }
        }
        // The notification turns on only if the permission is granted. Whatever the answer, the
        // user guide opens with no animation when the overlay permission is still missing.
        val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                showTranslateNotification(appState.context)
            }
            if (needsOverlayPermission(appState.context)) {
                val intent = Intent(appState.context, UserGuideActivity::class.java)
                userGuideLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(appState.context, 0, 0))
            }
        }
        if (showDownloadCompleteDialog) {
            // Keyed on Unit inside the if, so the event is logged once each time the sheet enters
            // composition.
            LaunchedEffect(Unit) {
                logEvent(appState.context, "MA_download_complete_dialog_show")
            }
            // A plain Column aligned to the bottom of the outer Box, with no scrim and no
            // dismiss-on-outside. Only the close icon hides it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        colorResource(R.color.white),
                        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Image(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.clickable {
                            // Closing hides the sheet first. If POST_NOTIFICATIONS is missing, the
                            // notification state is set false and the permission is requested; a
                            // grant then turns it back on in the launcher's callback. If the
                            // permission is already granted, the notification turns on directly.
                            showDownloadCompleteDialog = false
                            if (!hasPermission(appState.context, "android.permission.POST_NOTIFICATIONS")) {
                                setNotificationPromptEnabled(appState.context, false)
                                notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                            } else {
                                showTranslateNotification(appState.context)
                            }
                        }
                    )
                }
                Image(painter = painterResource(R.drawable.ic_download_completed), contentDescription = null)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.congratulations),
                    color = colorResource(R.color.color_222222),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.download_success_tips),
                    color = colorResource(R.color.color_222222),
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Copied to a local so the null check smart-casts, since nativeAdView is a
                // delegated var. AndroidView's factory hands back this same View object.
                val adView = nativeAdView
                if (adView != null) {
                    AndroidView(factory = { adView })
                }
            }
        }
    }
}

/**
 * Reads the pair from dictionaryViewModel and flips it when isSwapped is set. With source "en" and
 * target "fr", unswapped text goes from en to fr; swapped, it goes from fr to en.
 * chatViewModel.translate takes the target before the source. ChatScreen never passes skipConfirm
 * or messageId; those come through forwardTranslateRequest.
 */
private fun sendTranslateRequest(
    dictionaryViewModel: DictionaryViewModel,
    chatViewModel: ChatViewModel,
    appState: AppState,
    listState: LazyListState,
    context: Context,
    text: String,
    translatorKind: TranslatorKind,
    skipConfirm: Boolean = false,
    messageId: Long? = null
) {
    var sourceLanguage = dictionaryViewModel.sourceLanguage.value
    val targetLanguage = dictionaryViewModel.targetLanguage.value
    val toLanguage: String
    if (!dictionaryViewModel.isSwapped) {
        toLanguage = targetLanguage
    } else {
        toLanguage = sourceLanguage
        sourceLanguage = targetLanguage
    }
    chatViewModel.translate(
        context,
        text,
        toLanguage,
        sourceLanguage,
        translatorKind,
        skipConfirm = skipConfirm,
        messageId = messageId
    )
    // The scroll is launched in appState's scope 500 ms later and is not awaited, so this function
    // returns as soon as translate has been called.
    appState.coroutineScope.launch {
        delay(500L)
        listState.animateScrollToItem(0)
    }
}

@Composable
fun ExampleText(title: String, onClick: () -> Unit) {
    // The whole card is the click target. It has a faint primary-tinted fill and a 1 dp primary
    // border.
    Card(
        modifier = Modifier.clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ExampleCardColor),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(8.dp, 6.dp),
            color = colorResource(R.color.colorPrimary),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun FeatureTitle(modifier: Modifier = Modifier, title: String) {
    // The bar is drawn before the Text, so the title paints over it.
    Box(modifier = modifier) {
        // Gradient accent bar under the title
        Box(
            modifier = Modifier
                .width(47.dp)
                .height(7.dp)
                .align(Alignment.BottomStart)
                .padding(bottom = 1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(colorResource(R.color.color_99533EFF), Color.Transparent)
                    ),
                    RoundedCornerShape(100)
                )
        ) {
        }
        Text(
            text = title,
            modifier = Modifier.padding(start = 2.dp),
            color = colorResource(R.color.pron_text_color),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * InputRow keeps no copy of the text. It reads the caller's getter on each composition and reports
 * edits, focus-independent clicks and send through the callbacks.
 */
@Composable
fun InputRow(
    appState: AppState,
    inputText: () -> String,
    onValueChange: (String) -> Unit,
    cameraClicked: () -> Unit,
    onSendClick: () -> Unit,
    speechClicked: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    var showCursor by remember { mutableStateOf(false) }
    // Blinks a fake cursor while the field is not focused
    DisposableEffect(Unit) {
        // The loop runs in appState's scope, not the composition's, so onDispose must cancel it.
        // Without the cancel it would keep toggling after the row is gone. It flips every 500 ms,
        // which makes a one-second blink cycle.
        val job = appState.coroutineScope.launch {
            while (true) {
                showCursor = !showCursor
                delay(500L)
            }
        }
        onDispose {
            job.cancel()
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(modifier = Modifier.width(16.dp))
        Card(
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            border = BorderStroke(1.dp, InputBorderColor)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.width(12.dp))
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Reads the text through the getter, so a change in the caller's state
                    // recomposes this field. At most five lines are shown before it scrolls.
                    TextField(
                        value = inputText(),
                        onValueChange = onValueChange,
                        modifier = Modifier.onFocusChanged { isFocused = it.isFocused },
                        placeholder = { Text(text = stringResource(R.string.input_text_hint)) },
                        maxLines = 5,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        )
                    )
                    // The fake cursor shows only when the field is unfocused and the blink phase
                    // is on. It is placed at the field's content padding so that it lines up with
                    // where text starts.
                    if (!isFocused && showCursor) {
                        Box(
                            modifier = Modifier
                                .padding(TextFieldDefaults.contentPaddingWithoutLabel())
                                .height(24.dp)
                                .width(2.dp)
                                .background(MaterialTheme.colorScheme.primary)
                        )
                    }
                }
                Image(
                    painter = painterResource(R.drawable.ic_dictionary_speech),
                    contentDescription = null,
                    modifier = Modifier.clickable { speechClicked() }
                )
                Spacer(modifier = Modifier.width(16.dp))
                Image(
                    painter = painterResource(R.drawable.ic_dictionary_scan),
                    contentDescription = null,
                    modifier = Modifier.clickable { cameraClicked() }
                )
                Spacer(modifier = Modifier.width(16.dp))
            }
        }
        Spacer(modifier = Modifier.width(4.dp))
        Card(
            shape = RoundedCornerShape(100),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            // Enabled whenever the raw text is non-empty, so whitespace alone enables the button
            // even though onSendClick sends nothing for it.
            IconButton(
                onClick = { onSendClick() },
                modifier = Modifier.padding(4.dp),
                enabled = inputText().length > 0
            ) {
                Icon(
                    imageVector = Icons.Filled.Send,
                    contentDescription = null,
                    tint = if (inputText().isNotEmpty()) MaterialTheme.colorScheme.primary else Color.Gray
                )
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * State helpers of the chat screen's classes (examples card, hand guide, history rows).
 */
object ChatScreenComponents {
    // The subscription tier the GPT cards read (null: no subscription).
    fun readTranslatorState(state: State<PlanTier?>): PlanTier? = state.value

    /**
     * Reading .value inside composition subscribes the caller to later changes of the coordinates.
     */
    fun readSelectionState(state: MutableState<LayoutCoordinates?>): LayoutCoordinates? = state.value

    /**
     * Writing the value recomposes any readers. This is how a measured crop rect is published.
     */
    fun setCropStateDelegate(state: MutableState<Rect?>, rect: Rect) {
        state.value = rect
    }

    // The chat's translate request, with the chat view model first.
    fun forwardTranslateRequest(
        chatViewModel: ChatViewModel,
        dictionaryViewModel: DictionaryViewModel,
        appState: AppState,
        listState: LazyListState,
        context: Context,
        text: String,
        translatorKind: TranslatorKind,
        skipConfirm: Boolean = false,
        messageId: Long? = null
    ) = sendTranslateRequest(
        dictionaryViewModel, chatViewModel, appState, listState, context, text, translatorKind,
        skipConfirm, messageId
    )
}

/**
 * Sets the given flag directly. Any composable reading it recomposes.
 */
fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Writing the mode state triggers whatever effects are keyed on the new mode.
 */
fun writeInputModeState(state: MutableState<InputMode>, mode: InputMode) {
    state.value = mode
}

/**
 * A plain read of the flag's current value.
 */
fun readRecordingFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * In this ARGB literal, the top byte 0x1A is alpha: 26 of 255, about 10 percent opacity.
 */
private val ExampleCardColor = Color(0x1A298DFF)

/**
 * Same RGB as ExampleCardColor, with alpha 0x33, which is 51 of 255, about 20 percent.
 */
private val InputBorderColor = Color(0x33298DFF)

/**
 * Uses the system display density, not a Context's. For example, 300 px at density 2.5 gives 120.
 */
private fun pxToDp(px: Float): Float = px / Resources.getSystem().displayMetrics.density

/**
 * True only for PERMISSION_GRANTED, checked through ContextCompat with the permission's raw string
 * name.
 */
private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Negates OverlayChecker.isGranted, so true means the overlay permission is still missing.
 */
private fun needsOverlayPermission(context: Context): Boolean = !OverlayChecker.isGranted(context)

// The control notification, switched on.
private fun showTranslateNotification(context: Context) {
    // The stored state is switched on before the notification is refreshed. The refresh receives
    // whether the overlay feature is enabled.
    context.setNotificationState(true)
    NotificationHelper(context).refreshNotification(context.isOverlayFeatureEnabled())
}

/**
 * Passes the flag straight to setNotificationState. ChatScreen calls it only with false, just
 * before asking for POST_NOTIFICATIONS.
 */
private fun setNotificationPromptEnabled(context: Context, enabled: Boolean) = context.setNotificationState(enabled)

// The examples card shows unless the preference turns it off.
private fun isFeatureIntroEnabled(): Boolean = PreferenceHolder.getData(KEY_FEATURE_INTRO, true)

// The offline language offer shows once, on the first chat.
private fun needsOfflineLanguage(context: Context): Boolean = PreferenceHolder.getData(KEY_OFFLINE_LANGUAGE_OFFER, true)

/**
 * Both keys default to true when nothing has been stored.
 */
private const val KEY_FEATURE_INTRO = "chat_feature_intro_enabled"
private const val KEY_OFFLINE_LANGUAGE_OFFER = "chat_offline_language_offer"

/**
 * Offers the source language's offline model. Download starts the model download; either button
 * closes the offer for good (onDismiss), and onDone follows a finished download.
 */
@Composable
fun OfflineLanguageDialog(appState: AppState, dictionaryViewModel: DictionaryViewModel, onDone: () -> Unit, onDismiss: () -> Unit) {
    // Collected so that the download uses whichever source language is current when OK is tapped.
    val sourceLanguage by dictionaryViewModel.sourceLanguage.collectAsState()
    Column(
        modifier = Modifier
            .padding(24.dp)
            .background(colorResource(R.color.white), RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.title_offline_model),
            color = colorResource(R.color.color_222222),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row {
            Text(
                text = stringResource(android.R.string.cancel),
                modifier = Modifier
                    .clickable {
                        // The preference is written before the callback, so the offer does not
                        // come back on a later ChatScreen.
                        PreferenceHolder.putData(KEY_OFFLINE_LANGUAGE_OFFER, false)
                        onDismiss()
                    }
                    .padding(12.dp),
                color = colorResource(R.color.color_222222)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(android.R.string.ok),
                modifier = Modifier
                    .clickable {
                        PreferenceHolder.putData(KEY_OFFLINE_LANGUAGE_OFFER, false)
                        // The download starts and the dialog closes at once. onDone runs later,
                        // when downloadModel calls it, and in ChatScreen it opens the
                        // download-complete sheet.
                        dictionaryViewModel.downloadModel(sourceLanguage, onDone)
                        onDismiss()
                    }
                    .padding(12.dp),
                color = colorResource(R.color.colorPrimary),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The chat's top bar: the two languages (a tap opens the language sheet for that side, isSource
 * true for the source), in the order isSourceFirst gives, and the GPT-4 badge.
 */
@Composable
fun ChatTopBar(
    appState: AppState,
    onLanguageClick: (Boolean) -> Unit,
    isSourceFirst: () -> Boolean,
    dictionaryViewModel: DictionaryViewModel,
    onGpt4Click: () -> Unit,
    subscriptionState: PlanTier?
) {
    // Both languages are collected here, so the bar recomposes when either changes in the view
    // model.
    val sourceLanguage by dictionaryViewModel.sourceLanguage.collectAsState()
    val targetLanguage by dictionaryViewModel.targetLanguage.collectAsState()
    val sourceFirst = isSourceFirst()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // first and second follow sourceFirst. Each label's click reports whether it is the
        // source: with sourceFirst false, the left label shows the target and passes false.
        val first = if (sourceFirst) sourceLanguage else targetLanguage
        val second = if (sourceFirst) targetLanguage else sourceLanguage
        // The tag becomes a name in the default locale. For example, "fr" shows as "French" on an
        // English device.
        Text(
            text = Locale.forLanguageTag(first).displayName,
            modifier = Modifier.clickable { onLanguageClick(sourceFirst) },
            color = colorResource(R.color.color_222222),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The arrow is plain text with no click handler, so tapping it does nothing.
        Text(text = "  ⇄  ", color = colorResource(R.color.colorPrimary))
        Text(
            text = Locale.forLanguageTag(second).displayName,
            modifier = Modifier.clickable { onLanguageClick(!sourceFirst) },
            color = colorResource(R.color.color_222222),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.weight(1f))
        // The badge reads GPT-4; a subscriber sees the plan's name beside it.
        Text(
            text = if (subscriptionState == null) "GPT-4" else "GPT-4 · ${subscriptionState.name}",
            modifier = Modifier
                .clip(RoundedCornerShape(100))
                .background(colorResource(R.color.color_1A298DFF))
                .clickable { onGpt4Click() }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = colorResource(R.color.colorPrimary),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * One chat card: the row of HistoryItemsContentLambda for the message's place in the chat list.
 */
@Composable
fun LazyItemScope.ChatMessageItem(
    message: DictionaryHistory,
    appState: AppState,
    chatViewModel: ChatViewModel,
    listState: LazyListState,
    onSubscribeClick: (String) -> Unit
) {
    // Finds the row's index by id on each composition, a linear scan that gives -1 if the id is
    // missing. A new HistoryItemsContentLambda is built for every row and then asked for that
    // index's content.
    val messages = chatViewModel.messages
    // The rows are newest first; the lambda takes the last GPT message of the second list as the newest.
    HistoryItemsContentLambda(
        messages, messages.asReversed(), appState,
        { isTrial -> onSubscribeClick(if (isTrial) "chat_trial" else "chat_pro") },
        appState.subscriptionManager.state.collectAsState(), appState.dictionaryViewModel, chatViewModel, listState
    ).itemContent(this, messages.indexOfFirst { it.id == message.id })
}

/**
 * The examples card at the top of the chat. It reports its place in the screen's Column
 * (guideCoordinates) through onGuideRectChange, for the hand guide.
 */
@Composable
fun ChatGuideItem(
    guideCoordinates: LayoutCoordinates?,
    onGuideRectChange: (Rect) -> Unit,
    showFeatureIntro: Boolean,
    appState: AppState,
    chatViewModel: ChatViewModel,
    listState: LazyListState
) {
    // Turns plain values into the MutableState objects that ChatExamplesItem expects. SideEffect
    // copies the latest guideCoordinates into the state after every successful composition,
    // without re-creating it.
    val coordinatesState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    SideEffect { coordinatesState.value = guideCoordinates }
    val rectState = remember { mutableStateOf<Rect?>(null) }
    // ChatExamplesItem writes rectState. Each new non-null rect is forwarded to onGuideRectChange,
    // and null values are skipped.
    LaunchedEffect(rectState.value) {
        rectState.value?.let(onGuideRectChange)
    }
    // Re-created whenever showFeatureIntro changes. For example, when the preference read flips it
    // from true to false, a fresh false state replaces the old one and drops any change
    // ChatExamplesItem made.
    val shownState = remember(showFeatureIntro) { mutableStateOf(showFeatureIntro) }
    // ChatExamplesItem returns a composable, which is invoked right away with the trailing ().
    ChatExamplesItem(coordinatesState, rectState, shownState, appState, appState.dictionaryViewModel, listState)()
}

/**
 * The listening panel: what has been heard so far, and a stop button.
 */
@Composable
fun SpeechPanel(
    modifier: Modifier,
    speechViewModel: SpeechViewModel,
    onDismiss: () -> Unit,
    onStop: () -> Unit
) {
    // Collected separately from ChatScreen's derived text, so the panel updates live as results
    // arrive.
    val results by speechViewModel.results.collectAsState()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.white), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.clickable { onDismiss() }
            )
        }
        // Joins the toString of each pair's second element. Null results show "…"; an empty list
        // shows an empty line.
        Text(
            text = results?.joinToString("") { it.second.toString() } ?: "…",
            color = colorResource(R.color.color_222222),
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The microphone image acts as the stop button. The close icon above it calls onDismiss
        // instead.
        IconButton(onClick = onStop) {
            Image(painter = painterResource(R.drawable.ic_dictionary_speech), contentDescription = "Stop")
        }
    }
}
