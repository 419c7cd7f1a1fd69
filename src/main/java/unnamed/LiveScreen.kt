/*
 * Builds the live-translation screen in Compose: a centred title row, two language pickers, a list
 * of three modes, an overlay switch, and a drag-gesture guide drawn on top of everything.
 * LiveScreen reads VIP state from the billing manager and everything else from SettingsViewModel
 * flows. It refreshes the view model on entry and whenever a "messaging_translate_count" local
 * broadcast arrives. Language and permission choices go through SheetActivity launched for a
 * result, and the results are handed back to the view model. The overlay service starts from the
 * permission path only after canDrawOverlays confirms permission. GuideScreen waits for its own
 * local broadcast, then animates a hand at the floating window's position until the screen is
 * touched.
 */
package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.asFlow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import com.lorrovia.translate.ui.guide.UserGuideAllowSuccessActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 实时翻译界面（主屏幕）
 */
@Composable
fun LiveScreen(
    appState: AppState,
    viewModel: SettingsViewModel = viewModel(),
) {
    val context = LocalContext.current

    // 收集 Flow 数据
    val subscription by appState.billingManager.subscriptionData.collectAsState()
    // A non-null subscription counts as VIP. On this screen that only decides whether the badge
    // beside the title is shown.
    val isVip = subscription != null
    // floatEnabled is nullable, and null acts as a "not loaded" state. The switch and the language
    // names are drawn at alpha 0, yet the language items and mode cards stay clickable because
    // they treat null as true.
    val floatEnabled by viewModel.floatEnabledData.collectAsStateWithLifecycle()

    // 进入页面时刷新数据
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time LiveScreen enters composition, not on every
        // recomposition.
        viewModel.refresh(context)
    }

    // 注册翻译次数更新广播
    DisposableEffect(Unit) {
        // The receiver refreshes using the context it is handed, not the composable's context.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                viewModel.refresh(context)
            }
        }
        val filter = IntentFilter()
        filter.addAction("messaging_translate_count")
        // Only intents sent through LocalBroadcastManager in this process with this exact action
        // reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        // onDispose removes the same receiver instance. Otherwise each visit to the screen would
        // leave one more registered receiver that still points at the view model.
        onDispose {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
    }

    // Results come back from the language picker. Only RESULT_OK passes the returned intent to
    // handleBroadcast, and a cancelled sheet changes nothing.
    val translateLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            viewModel.handleBroadcast(context, result.data)
        }
    }

    // 模式列表（Simple=0, General=1, Speech=2）
    val modes = listOf(
        BuiltinMode.Simple,
        BuiltinMode.General,
        BuiltinMode.Speech,
    )
    // The selected position in modes is the index stored by the view model. Until the flow emits,
    // the initial 0 marks Simple as selected.
    val modeIndex by viewModel.modeIndexData.collectAsStateWithLifecycle(0)

    // 权限回调：SheetActivity 返回后，权限已授予则开启浮窗
    val floatLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK &&
            PermissionUtils.canDrawOverlays(context)) {
            // Permission is checked again here, so a sheet that returns OK without the permission
            // actually granted does not start the overlay.
            viewModel.toggleOverlayService(true)
        }
    }

    // The first-run permission dialog that the load asks for: the permission sheet, as the switch opens it.
    LaunchedEffect(Unit) {
        // The LiveData is collected as a flow for as long as the screen is composed. The sheet is
        // launched only when getContentIfNotHandled returns true, and false or null does nothing.
        // The result then goes through floatLauncher's permission check.
        viewModel.dialogEventData.asFlow().collect { event ->
            if (event.getContentIfNotHandled() == true) floatLauncher.launch(SheetActivity.newIntent(context))
        }
    }

    // The Box stacks GuideScreen after the column, so its full-size dimmed layer is drawn over the
    // whole scrolling content.
    Box {
        // 垂直滚动区域
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // 顶部标题栏
            Row(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight-1 spacer on the left and the weight-1 Row on the right give equal space
                // on both sides, so the title stays centred whether or not the VIP badge is shown.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.live_translate),
                    style = MaterialTheme.typography.titleLarge
                )
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isVip) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Image(
                            painter = painterResource(R.drawable.ic_purchased_vip),
                            contentDescription = null
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))

                    // 右上角使用指引入口
                    Image(
                        painter = painterResource(R.drawable.ic_how_to_use),
                        contentDescription = null,
                        modifier = Modifier.clickable {
                            Analytics.logEvent(appState.context, "LIVE_click_use_guide")
                            // Tapping the guide icon logs an analytics event first, then opens the
                            // guide activity with true as its flag.
                            UserGuideAllowSuccessActivity.launch(context as Activity, true)
                        }
                    )
                }
            }

            // 语言选择卡片
            Spacer(modifier = Modifier.height(40.dp))

            Card(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                // One callback serves both language items. isPrimary tells SheetActivity which of
                // the two languages is being picked, and the choice comes back through
                // translateLauncher.
                val onLanguageClick: (Boolean) -> Unit = { isPrimary ->
                    translateLauncher.launch(SheetActivity.languageIntent(context, isPrimary))
                }
                ConstraintLayout(
                    modifier = Modifier
                        .height(48.dp)
                        .fillMaxWidth()
                ) {
                    // The primary item ends at the secondary item's start, and the secondary
                    // starts at the primary's end. This chain makes the two items share the 48 dp
                    // row side by side, both centred vertically.
                    val (primaryLanguage, secondaryLanguage) = createRefs()
                    LanguageItem(
                        modifier = Modifier.constrainAs(primaryLanguage) {
                            start.linkTo(parent.start)
                            end.linkTo(secondaryLanguage.start)
                            top.linkTo(parent.top)
                            bottom.linkTo(parent.bottom)
                        },
                        floatEnabled = floatEnabled,
                        dashboardViewModel = viewModel,
                        isPrimary = true,
                        onLanguageClick = onLanguageClick
                    )
                    LanguageItem(
                        modifier = Modifier.constrainAs(secondaryLanguage) {
                            start.linkTo(primaryLanguage.end)
                            end.linkTo(parent.end)
                            top.linkTo(parent.top)
                            bottom.linkTo(parent.bottom)
                        },
                        floatEnabled = floatEnabled,
                        dashboardViewModel = viewModel,
                        isPrimary = false,
                        onLanguageClick = onLanguageClick
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 模式列表
            LiveMode(
                isVip = floatEnabled,  // 用 floatEnabled 控制能否点击
                selectedIndex = modeIndex,
                modes = modes,
                dashboardViewModel = viewModel
            )

            // The switch below shows null as unchecked and stays invisible until floatEnabled
            // loads. Turning it off, or on when overlay permission exists, toggles the service
            // directly. Otherwise the permission sheet opens, and floatLauncher starts the service
            // when the sheet returns.
            Spacer(modifier = Modifier.weight(0.8f))

            // 浮窗开关
            Switch(
                checked = floatEnabled ?: false,
                onCheckedChange = { checked ->
                    Analytics.logEvent(appState.context, "LIVE_float_switch_clicked")

                    if (PermissionUtils.canDrawOverlays(context) || !checked) {
                        // 权限已授予或关闭浮窗，直接切换浮窗服务
                        viewModel.toggleOverlayService(checked)
                    } else {
                        // 权限未授予：启动 SheetActivity，返回后在回调中开启浮窗
                        floatLauncher.launch(SheetActivity.newIntent(context))
                    }
                },
                modifier = Modifier
                    .alpha(if (floatEnabled != null) 1f else 0f)
                    .scale(1.8f)
            )

            // 使用说明标题
            Spacer(modifier = Modifier.height(32.dp))
            // The "how to use" heading uses the primary colour and a fixed 21 sp size rather than
            // a theme text style.
            Text(
                text = stringResource(R.string.how_to_use),
                color = ColorPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.weight(1f))
        }

        // 拖拽翻译指引
        GuideScreen()
    }
}

/**
 * 实时翻译模式列表，显示图标 + 标题 + 描述 + 开关状态
 */
@Composable
fun LiveMode(
    isVip: Boolean?,
    selectedIndex: Int,
    modes: List<BuiltinMode>,
    dashboardViewModel: SettingsViewModel
) {
    val context = LocalContext.current
    // Cards are dimmed to 0.3 only when isVip is exactly false. Null and true both draw them at
    // full opacity.
    val alpha = if (isVip ?: true) 1f else 0.3f

    // One card is drawn per mode, and the position in the list is the index saved through
    // setModeIndex when the card is tapped.
    modes.forEachIndexed { index, mode ->
        val isSelected = index == selectedIndex
        // This is the same null-as-true rule as the alpha, so the cards are clickable whenever
        // they are drawn at full opacity.
        val isEnabled = isVip ?: true
        // Selection is shown by the container colour: the primary colour with white text when
        // selected, the card background with primary-coloured text otherwise.
        Card(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clickable(enabled = isEnabled) { dashboardViewModel.setModeIndex(context, index) }
                .alpha(alpha),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) ColorPrimary else ColorCardBackground
            ),
            border = BorderStroke(1.dp, ColorPrimary),
        ) {
            // IntrinsicSize.Min makes the row as tall as its tallest child. That is what lets the
            // divider's fillMaxHeight match the text column instead of stretching.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weights 1 and 0.2, the text area gets 1/1.2, about 83%, of the width left
                // after the 1 dp divider. The state label gets about 17%.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(modifier = Modifier.width(24.dp))
                    Image(
                        painter = painterResource(mode.icon),
                        contentDescription = null
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.padding(vertical = 16.dp)) {
                        Text(
                            text = stringResource(mode.title),
                            color = if (isSelected) Color.White else ColorPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = stringResource(mode.description),
                            color = if (isSelected) Color.White else ColorPrimary,
                            fontSize = 12.sp
                        )
                    }
                }
                // 分隔线
                Box(
                    modifier = Modifier
                        .padding(vertical = 18.dp)
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(ColorDivider)
                )
                // This box centres the on/off label inside its 0.2-weight slice.
                Box(
                    modifier = Modifier.weight(0.2f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The on/off label follows which mode is selected, not whether the overlay
                    // service is running.
                    Text(
                        text = if (isSelected) stringResource(R.string.float_state_on) else stringResource(R.string.float_state_off),
                        color = if (isSelected) Color.White else ColorPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // A 16 dp gap follows every card, the last one included.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * 语言选择项：显示语言名称和下拉箭头，点击回调 isPrimary
 */
@Composable
fun LanguageItem(
    modifier: Modifier = Modifier,
    floatEnabled: Boolean? = null,
    dashboardViewModel: SettingsViewModel,
    isPrimary: Boolean,
    onLanguageClick: (Boolean) -> Unit
) {
    // Both flows start from "en": Locale.ENGLISH.language for the primary and a literal for the
    // secondary. English shows until the saved codes arrive.
    val code by if (isPrimary) {
        dashboardViewModel.primaryCodeData.collectAsStateWithLifecycle(Locale.ENGLISH.language)
    } else {
        dashboardViewModel.secondaryCodeData.collectAsStateWithLifecycle("en")
    }

    // Null floatEnabled leaves the item clickable but hides its name. False disables the click and
    // greys the text and arrow with alpha_hint.
    val isEnabled = floatEnabled ?: true
    val alpha = if (floatEnabled != null) 1f else 0f
    // displayLanguage names the language in the device's default locale. For example, code "fr"
    // shows "French" on an English-language device.
    val languageName = Locale.forLanguageTag(code).displayLanguage

    // The whole row is the touch target, and it reports its own isPrimary so the shared callback
    // knows which side was tapped.
    Row(
        modifier = modifier
            .clickable(enabled = isEnabled, onClick = {
                onLanguageClick(isPrimary)
            }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alpha is applied only to the name, so the dropdown arrow stays visible while
        // floatEnabled is still null.
        Text(
            text = languageName,
            modifier = Modifier.alpha(alpha),
            color = if (isEnabled) colorResource(R.color.black) else colorResource(R.color.alpha_hint),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.width(4.dp))
        Image(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = null,
            colorFilter = ColorFilter.tint(
                if (isEnabled) colorResource(R.color.black) else colorResource(R.color.alpha_hint)
            )
        )
    }
}

/**
 * 拖拽翻译指引：在浮窗位置演示拖拽手势，点击任意处关闭。
 */
@Composable
fun GuideScreen() {
    // The guide is off at first. Its start position comes from the floating window's on-screen
    // coordinates, in pixels.
    val context = LocalContext.current
    // 是否显示拖拽指引
    var hasShownGuide by remember { mutableStateOf(false) }
    // 浮窗所在位置（像素）
    var dragOffset by remember { mutableStateOf(Offset.Zero) }

    DisposableEffect(Unit) {
        // 以浮窗当前位置作为手势动画起点
        val point = FloatingWindowUtils.getScreenRect()
        // The position is read once per entry into composition. Moving the window later does not
        // move the guide until the composable is entered again.
        dragOffset = Offset(point.x.toFloat(), point.y.toFloat())
        val guideReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                hasShownGuide = true
            }
        }
        // Registration runs as a job on the main dispatcher instead of inline. onDispose cancels
        // that job and unregisters the receiver.
        val registerJob = CoroutineScope(Dispatchers.Main).launch {
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(guideReceiver, IntentFilter(FloatingWindowUtils.ACTION_SHOW_GUIDE))
        }
        onDispose {
            registerJob.cancel()
            LocalBroadcastManager.getInstance(context).unregisterReceiver(guideReceiver)
        }
    }

    // The guide appears only after an ACTION_SHOW_GUIDE broadcast. A touch hides it, and a later
    // broadcast shows it again.
    if (hasShownGuide) {
        val transition = rememberInfiniteTransition()
        // The hand starts at the window's x. It moves 150 px right when x is in the left half of
        // the screen, and 150 px left otherwise. For example, x = 900 on a 1080 px wide screen
        // animates from 900 to 750. RepeatMode.Restart jumps back to the start every 1000 ms
        // rather than sliding back.
        val configuration = LocalConfiguration.current
        // 手势图标在浮窗位置左右 150px 之间往复移动
        val handX by transition.animateFloat(
            initialValue = dragOffset.x,
            targetValue = if (dragOffset.x < dpToPx(configuration.screenWidthDp) / 2) dragOffset.x + 150 else dragOffset.x - 150,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        )

        // The layer fills the whole Box with a 70% black scrim. Each new gesture's first down,
        // anywhere on it, clears hasShownGuide and removes the guide.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // 点击任意处关闭指引
                    awaitEachGesture {
                        awaitFirstDown()
                        hasShownGuide = false
                    }
                }
                .background(Color.Black.copy(alpha = 0.7f))
        ) {
            // The column is placed at the window's y, converted from pixels to dp. Only the hand
            // image follows the animated handX.
            Column(modifier = Modifier.offset(y = pxToDp(dragOffset.y).dp)) {
                Image(
                    painter = painterResource(R.drawable.ic_guide_hand),
                    contentDescription = null,
                    modifier = Modifier.offset(x = pxToDp(handX).dp)
                )
                // The caption stays at the column's left edge under the hand, on a translucent
                // background, and does not move with the animation.
                Text(
                    text = stringResource(R.string.drag_to_translate),
                    modifier = Modifier
                        .padding(16.dp)
                        .background(colorResource(id = R.color.color_80000000)),
                    color = colorResource(R.color.white),
                    fontSize = 16.sp
                )
            }
        }
    }
}
