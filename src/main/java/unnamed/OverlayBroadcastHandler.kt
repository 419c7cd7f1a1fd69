/*
 * Receives the floating-window, overlay-translation and accessibility-service broadcasts sent
 * through a LocalBroadcastManager. Each action becomes analytics, an activity launch, a
 * notification refresh or a change to the favorites table. initializeApp has to run first. In one
 * main-scope coroutine it creates the handler and the notification helper, registers the receiver,
 * adds the clipboard listener on older systems, may wait for the accessibility service, and then
 * reads the feature flags. Each broadcast is handled in its own coroutine on that scope, and
 * favorites storage and dictionary-result launches move to other dispatchers. All state lives in
 * this single object, which the receiver and the clipboard listener share.
 */
package unnamed

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.AppInitializer
import com.lorrovia.camera.translate.activity.FloatCameraActivity
import com.lorrovia.dictionary.room.HiDatabase
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.subscription.SubscriptionActivity
import com.lorrovia.translate.WelcomeActivity
import com.lorrovia.translate.global.isSystemApp
import com.lorrovia.translate.initializer.FeaturesInitializer
import com.lorrovia.translate.platformview.linkDictionaryDetailPage
import com.lorrovia.translate.platformview.setupOverlayTranslateActivity
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity
import com.lorrovia.translate.ui.dictionary.favorites.room.DictionaryCollect
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.ClipboardHelper.getTranslateStyle
import unnamed.ClipboardHelper.isLegacyAndroid

object OverlayBroadcastHandler {
    /**
     * Created on first use. Because it is a MainScope, every plain launch below runs on the main
     * thread, and a failure in one launched job does not cancel the others.
     */
    private val scope by lazy { MainScope() }
    /**
     * Serializes the count-then-toggle of saveDictionaryRecord. Without it, two quick favorite
     * taps could both read a count of 0 and insert the same record twice.
     */
    private val recordMutex = Mutex()
    /**
     * Assigned only inside the coroutine started by initializeApp. Every later use is therefore
     * guarded with isInitialized, because a broadcast or clipboard change can arrive before that
     * coroutine has run.
     */
    private lateinit var initializeHandler: AppInitHandler
    private var receiverManager: LocalBroadcastManager? = null
    /**
     * Stays null until initializeApp's coroutine runs, so notification refreshes or cancels
     * requested earlier do nothing.
     */
    private var overlayController: NotificationHelper? = null
    /**
     * Both flags start false and are set only at the end of initializeApp. They can stay false for
     * a while, because an awaited accessibility check comes before the reads.
     */
    var handBookEnabled: Boolean = false
    var offlineTranslateEnabled: Boolean = false
    val instance: OverlayBroadcastHandler get() = this

    /**
     * 为 true 时, 下一次悬浮窗打开广播不记录打点.
     */
    private var floatingOpened = false
    /**
     * Created once and reused. The clipboard listener removes and re-adds this same instance each
     * time it fires, so it stays bound to the context it was first built with.
     */
    private var clipboardListener: ClipboardChangeListener? = null

    /**
     * onReceive returns at once. The real work runs later in a main-scope coroutine, so
     * handleBroadcastAction is free to suspend, for example while it waits for the accessibility
     * service.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            scope.launch {
                handleBroadcastAction(context, intent)
            }
        }
    }


    /**
     * Makes handleBroadcastAction skip logging for exactly one floating-opened broadcast. That
     * broadcast clears the flag again, so later ones are logged.
     */
    fun markFloatingOpened() {
        floatingOpened = true
    }

    /**
     * 打开词典结果页面.
     */
    private fun openDictionaryActivity(context: Context?, sourceText: String?, sourceLanguage: String?, targetText: String?, targetLanguage: String?) {
        // If any of the context or the four texts is null, the method returns without opening
        // anything. A broadcast_simple_click that lacks an extra is therefore ignored silently.
        context ?: return
        val targetSourceText = sourceText ?: return
        val targetFrom = sourceLanguage ?: return
        val targetTargetText = targetText ?: return
        val targetTo = targetLanguage ?: return
        val result = DictionaryTranslateResultActivity.createIntent(context,
            targetSourceText, targetTargetText, targetFrom, targetTo,
            viaInfo = "FL_translate_unfold")
        // The caller's context is usually the application context here, and an activity started
        // from a non-activity context needs a new task.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(result)
    }

    /**
     * 监听剪贴板文本改动.
     */
    private fun registerClipboardListener(context: Context) {
        val service = context.getSystemService(Context.CLIPBOARD_SERVICE)
        // If the service is missing or is not a ClipboardManager, nothing is registered and no log
        // line is written.
        val clipboard = service as? ClipboardManager ?: return
        if (clipboardListener == null) {
            clipboardListener = ClipboardChangeListener(context)
        }
        // The same listener object is added again on every call, including the delayed
        // re-registration the listener asks for after each clip change.
        clipboard.addPrimaryClipChangedListener(clipboardListener!!)
        Logger3.info("Clipboard", "add clipboard listener")
    }

    /**
     * 跳转到词典结果界面.
     */
    private fun launchDictionaryResult(context: Context, intent: Intent) {
        // Runs on the IO dispatcher, so showDictionaryResult and its startActivity call happen off
        // the main thread.
        scope.launch(DispatcherProvider.io()) {
            showDictionaryResult(context, intent)
        }
    }

    /**
     * 显示词典结果界面.
     */
    private fun showDictionaryResult(context: Context, intent: Intent) {
        // Any of the four snake_case extras that is missing ends the method without a launch.
        val sourceText = intent.getStringExtra("source_text") ?: return
        val sourceLanguage = intent.getStringExtra("source_language") ?: return
        val targetText = intent.getStringExtra("target_text") ?: return
        val targetLanguage = intent.getStringExtra("target_language") ?: return
        // With the app up, the result page opens over it at once: the main screen, stopped behind
        // the other app, would act on the tab-direction broadcast only once it came back. Else the
        // link goes through the splash; it renames the snake_case input extras to camelCase keys.
        if (AppSettings.isEnabled()) {
            openDictionaryActivity(context, sourceText, sourceLanguage, targetText, targetLanguage)
            return
        }
        // Goes through WelcomeActivity with a deep-link data URI. It also sets logFromSource, so
        // the splash screen can tell that the launch came from here.
        val result = Intent(context, WelcomeActivity::class.java)
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        result.data = Uri.parse("hitranslate://com.lorrovia.dictionary.translate/dictionary_result?")
        result.putExtra("sourceText", sourceText)
        result.putExtra("targetText", targetText)
        result.putExtra("sourceLanguage", sourceLanguage)
        result.putExtra("targetLanguage", targetLanguage)
        result.putExtra("logFromSource", true)
        context.startActivity(result)
    }

    /**
     * 这里是异步处理.
     */
    private fun launchSaveRecord(context: Context, intent: Intent) {
        // The coroutine starts on the default dispatcher. saveDictionaryRecord then switches to
        // IO, but only while it holds the mutex.
        scope.launch(DispatcherProvider.default()) {
            saveDictionaryRecord(context, intent)
        }
    }

    /**
     * 收藏翻译记录到字典.
     */
    private suspend fun saveDictionaryRecord(context: Context, intent: Intent) {
        // A missing extra returns before any lock or database work happens.
        val sourceText = intent.getStringExtra("source_text") ?: return
        val sourceLanguage = intent.getStringExtra("source_language") ?: return
        val targetText = intent.getStringExtra("target_text") ?: return
        val targetLanguage = intent.getStringExtra("target_language") ?: return
        val collect = DictionaryCollect(
            sourceText = sourceText,
            targetText = targetText,
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage
        )
        // The count and the insert or delete run under the same lock, so each tap flips the stored
        // state exactly once. For example, the first tap sees count 0 and inserts the record, and
        // a second tap sees 1 and deletes every matching row.
        recordMutex.withLock { withContext(DispatcherProvider.io()) {
            val dao = HiDatabase.getDatabase(context).collectDao()
            //toggle 之前状态.
            val count = dao.countRecords(sourceText, sourceLanguage, targetLanguage)
            // Matching uses only the source text and the two languages. A record whose target text
            // differs still counts as the same favorite.
            if (count > 0) {
                dao.deleteRecords(sourceText, sourceLanguage, targetLanguage)
            } else {
                dao.insert(collect)
            }
        } }
    }

    /**
     * 初始化广播接收, 剪贴板监听和功能状态.
     */
    fun initializeApp(app: Application) {
        // The steps run in this order inside one coroutine. The receiver is registered before the
        // possible wait for the accessibility service, so broadcasts are already handled while
        // this coroutine is suspended.
        scope.launch {
            initializeHandler = AppInitHandler(app)
            val applicationContext = app.applicationContext
            overlayController = NotificationHelper(applicationContext)
            registerReceiver(applicationContext)
            // The clipboard listener is registered only when isLegacyAndroid returns true.
            // Otherwise clipboard changes are not observed here.
            if (isLegacyAndroid()) {
                registerClipboardListener(applicationContext)
            }
            // The bubble is shown at startup only when the service already reports connected and
            // the floating setting is on. The later CONNECTED broadcast covers the case where the
            // service comes up afterwards.
            if (AccessService.isConnected && FloatingWindowUtils.isFloatSettingOpen()) {
                awaitService(applicationContext)
            }
            // Runs FeaturesInitializer through AndroidX Startup. That library initializes a
            // component at most once and returns the same instance on later calls.
            val service = AppInitializer.getInstance(applicationContext)
            val initializer = service.initializeComponent(FeaturesInitializer::class.java)
            handBookEnabled = initializer.isFeatureInstalled(FeatureFlag.HAND_BOOK)
            offlineTranslateEnabled = initializer.isFeatureInstalled(FeatureFlag.OFFLINE_TRANSLATE)
        }
    }

    private suspend fun handleBroadcastAction(context: Context?, intent: Intent?) {
        // The action is logged before the null checks, so even broadcasts that are then dropped
        // appear in the debug log.
        Logger3.debug("Sky", "receive:${intent?.action}")
        context ?: return
        intent ?: return
        when (intent.action) {
            "ACTION_MENU_CLICK_CLOSE" -> {
                // Closing from the menu both refreshes the notification as disabled and saves the
                // floating setting as off. Startup code that checks isFloatSettingOpen will then
                // not reopen the bubble.
                setOverlayEnabled(false)
                FloatingWindowUtils.saveFloatSetting(false)
                AnalyticsHelper.trackClick(context, "close")
            }

            "ACTION_MENU_SHOW" -> AnalyticsHelper.trackClick(context, "show_overlay_menu")
            "ACTION_MENU_CLICK_MOVE" -> AnalyticsHelper.trackClick(context, "move")
            "BROADCAST_ACTION_OPEN_NOTIFICATION" -> {
                // The notification state follows the overlay's actual readiness, not the request.
                // If checkReady returns false, the notification is refreshed as disabled.
                val floatingReady = FloatingOverlayController.checkReady(context.applicationContext)
                setOverlayEnabled(floatingReady)
            }
            "BROADCAST_ACTION_CLOSE_NOTIFICATION" -> {
                overlayController?.cancelNotification()
            }
            "ACTION_MENU_CLICK_TRANS_ALL" -> {
                AnalyticsHelper.trackClick(context, "global_translate")
                // The whole screen is translated, by accessibility or by screenshot.
                AccessService.startMultiNodes(context)
            }
            "ACTION_MENU_CLICK_PHOTO" -> {
                // The saved source and fallback languages are read at the moment of the click, so
                // the camera screen starts with the user's current pair.
                val fromLanguage = context.getSavedLanguage()
                val toLanguage = context.getSavedFallbackLanguage()
                val photoIntent = FloatCameraActivity.createIntent(context, fromLanguage, toLanguage)
                // The context is the application's, so the activity needs a new task.
                photoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(photoIntent)
                AnalyticsHelper.trackClick(context, "photo_translate")
            }
            "ACTION_MENU_CLICK_GRAMMAR" -> AnalyticsHelper.trackClick(context, "grammar")
            "com.zaz.translate.ACTION_FLOATING_OPENED" -> {
                // Consumes the one-shot skip that markFloatingOpened set. The broadcast returns
                // without the FL_switch_on event, and the next open is logged again.
                if (floatingOpened) {
                    floatingOpened = false
                    return
                }
                context.logEvent("FL_switch_on")
            }
            "com.zaz.translate.ACTION_FLOATING_CLOSED" -> context.logEvent("FL_switch_off")
            "ACTION_MENU_CLICK_DICT" -> {
                // 根据配置决定打开悬浮翻译页还是启动页
                when (PrefsStore.getLong("float_dictionary_link_action")) {
                    // Value 0 always opens the overlay translation page.
                    0L -> openOverlayTranslate(intent, context)
                    // Value 1 sends system apps to the welcome screen and everything else to the
                    // overlay page.
                    1L -> {
                        if (context.isSystemApp()) {
                            startWelcomeWithDictionary(context)
                        } else {
                            openOverlayTranslate(intent, context)
                        }
                    }
                    // Value 2 is the reverse of 1. Non-system apps get the welcome screen, and
                    // system apps get the overlay page.
                    2L -> {
                        if (!context.isSystemApp()) {
                            startWelcomeWithDictionary(context)
                        } else {
                            openOverlayTranslate(intent, context)
                        }
                    }
                    else -> {
                        // Any other stored value opens the welcome screen.
                        startWelcomeWithDictionary(context)
                    }
                }
                // This is tracked after either launch, whichever branch was taken.
                AnalyticsHelper.trackClick(context, "dictionary")
            }
            "ACTION_MENU_CLICK_SETTING" -> AnalyticsHelper.trackClick(context, "main")
            "ACTION_MENU_CLICK_HOME" -> {
                // Opens the chat screen with the dictionary function through an implicit VIEW
                // intent. Whichever activity handles that URI receives it.
                val uri = Uri.parse("endi://com.lorrovia.dictionary/chat?function=dictionary")
                val chatIntent = Intent(Intent.ACTION_VIEW, uri)
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chatIntent)
            }
            "BROADCAST_ACTION_CLIPBOARD_TEXT" -> {
                // Both the label and the text must be present, otherwise nothing is copied.
                val id = intent.getStringExtra("label") ?: return
                val text = intent.getStringExtra("text") ?: return
                context.copyTextToClipboard(id, text)
            }
            "BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD" -> {
                // 只检查参数是否齐全
                intent.getBooleanExtra("isChecked", false)
                intent.getStringExtra("text") ?: return
                intent.getStringExtra("translation") ?: return
                intent.getStringExtra("source_language") ?: return
                intent.getStringExtra("target_language") ?: return
            }
            "BROADCAST_ACTION_INSERT_TRANSLATE_RECORD" -> {
                // 只检查参数是否齐全
                intent.getBooleanExtra("isChecked", false)
                intent.getStringExtra("text") ?: return
                intent.getStringExtra("translation") ?: return
                intent.getStringExtra("source_language") ?: return
                intent.getStringExtra("target_language") ?: return
                intent.getIntExtra("scene", 0)
            }
            //---------------------------------------------------------------------------
            "ACTION_DATA_ANALYSIS" -> {
                val type = intent.getStringExtra("EXTRA_EVENT_ID")
                // If the params are absent or are not a HashMap, the safe cast yields null. The
                // event is still tracked, just without params, as long as the event id exists.
                val data = intent.getSerializableExtra("EXTRA_EVENT_PARAMS") as? HashMap<String, String>
                type?.let { Analytics4.track(context, it, data) }
            }
            //划词翻译
            "ACTION_OVERLAY_TRANSLATE_START" -> {
                //开始翻译.
                val text = intent.getStringExtra("text")
                val targetLanguage = intent.getStringExtra("target_language")
                // The start event and its extra tracking are recorded only for a non-empty target
                // language. The dispatch below always happens. For example, a 12-character text to
                // a set language tracks a length of "12", while an unset language tracks nothing
                // but still dispatches.
                if (!TextUtils.isEmpty(targetLanguage)) {
                    val style = getTranslateStyle(context)
                    Analytics4.track(context, "TB_part_translate_start", mapOf("target_language" to targetLanguage!!, "translation_style" to style, "length" to (text?.length ?: 0).toString()))
                    ClipboardHelper.trackEventWithExtra(context, text ?: "", targetLanguage, "module_overlay_text")
                }
                ClipboardHelper.dispatchIntentAction(context, intent)
            }
            "ACTION_OVERLAY_TRANSLATE_SUCCESS",
            "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS" -> {
                // One branch serves both success actions. isOverlay picks the event name and
                // module, so ACTION_EDIT_TEXT_TRANSLATE_SUCCESS tracks TB_input_translate_success
                // with module_overlay_edit.
                val targetSourceTargetLanguage = intent.getStringExtra("source_target_language")
                val isClipboard = intent.getBooleanExtra("cache", false)
                val trimSource = intent.getStringExtra("translate_source")
                val isOverlay = intent.action == "ACTION_OVERLAY_TRANSLATE_SUCCESS"
                val name = if (isOverlay) "TB_part_translate_success" else "TB_input_translate_success"
                val source = if (isOverlay) "module_overlay_text" else "module_overlay_edit"
                // Without a non-empty language pair, neither the event nor the action tracking
                // runs.
                if (targetSourceTargetLanguage != null && !TextUtils.isEmpty(targetSourceTargetLanguage)) {
                    Analytics4.track(context, name,
                        mapOf(
                            "source_target_language" to targetSourceTargetLanguage,
                            "cache" to isClipboard.toString()
                        )
                    )
                    // A missing translate_source is reported as "unknown".
                    ClipboardHelper.trackAction(context, trimSource ?: "unknown", source)
                }
            }
            "ACTION_OVERLAY_TRANSLATE_ERROR",
            "ACTION_EDIT_TEXT_TRANSLATE_ERROR" -> {
                // As with success, the action picks the name and module. Both tracking calls
                // depend on a non-empty target language, and the error text itself may be null.
                val data = intent.getStringExtra("error")
                val targetLanguage = intent.getStringExtra("target_language")
                val isOverlay = intent.action == "ACTION_OVERLAY_TRANSLATE_ERROR"
                val name = if (isOverlay) "TB_part_translate_error" else "TB_input_translate_error"
                val source = if (isOverlay) "module_overlay_text" else "module_overlay_edit"
                if (targetLanguage != null && !TextUtils.isEmpty(targetLanguage)) {
                    Analytics4.track(context, name, mapOf("target_language" to targetLanguage))
                    ClipboardHelper.trackEvent(context, data, source)
                }
            }
            "ACTION_EDIT_TEXT_TRANSLATE_START" -> {
                val text = intent.getStringExtra("text")
                // Unlike the overlay start, this branch always tracks. A missing language is sent
                // as an empty string and missing text as length "0".
                val targetLanguage = intent.getStringExtra("target_language") ?: ""
                Analytics4.track(context, "TB_input_translate_start",
                    mapOf(
                        "target_language" to targetLanguage,
                        "length" to (text?.length ?: 0).toString()
                    )
                )
                ClipboardHelper.trackEventWithExtra(context, text ?: "", targetLanguage, "module_overlay_edit")
                ClipboardHelper.dispatchIntentAction(context, intent)
            }
            //整页翻译.
            "ACTION_SETUP_MULTI_TRANSLATE" -> {
                val targetLanguage = intent.getStringExtra("target_language") ?: ""
                Analytics4.track(context, "TB_whole_translate_start", mapOf("target_language" to targetLanguage))
                // The multi-translate setup is dispatched before the start is tracked. This
                // tracking call passes an empty text.
                ClipboardHelper.dispatchIntentAction(context, intent)
                ClipboardHelper.trackEventWithExtra(context, "", targetLanguage, "module_overlay_multi_text")
            }
            "ACTION_MULTI_TRANSLATE_START" -> {
                val text = intent.getStringExtra("text")
                val targetLanguage = intent.getStringExtra("target_language")
                if (!TextUtils.isEmpty(targetLanguage)) {
                    mapOf("target_language" to targetLanguage, "length" to (text?.length ?: 0).toString())
                }
            }
            "ACTION_MULTI_TRANSLATE_SUCCESS" -> {
                val data = intent.getStringExtra("translate_source")
                Analytics4.track(context, "TB_whole_translate_success")
                ClipboardHelper.trackAction(context, data, "module_overlay_multi_text")
            }
            "ACTION_MULTI_TRANSLATE_ERROR" -> {
                val data = intent.getStringExtra("error")
                Analytics4.track(context, "TB_whole_translate_error")
                ClipboardHelper.trackEvent(context, data, "module_overlay_multi_text")
            }
            //---------------------------------------------------------------------------
            "INTENT_REMOTE_FETCH_SUCCESS" -> {
                // A successful remote fetch triggers screenshot OCR on this context.
                ClipboardHelper.startScreenshotOcr(context)
            }
            "ACTION_CLICK_COPY" -> {
                Analytics4.track(context, "TB_part_translate_menu", mapOf("menu" to "copy"))
            }
            "ACTION_CLICK_FAVOR" -> {
                Analytics4.track(context, "TB_part_translate_menu", mapOf("menu" to "favor"))
                // Tracks the favor menu and then toggles the favorite in the background. The same
                // broadcast sent twice removes what the first one added.
                launchSaveRecord(context, intent)
            }
            "ACTION_CLICK_EXPAND" -> {
                Analytics4.track(context, "TB_part_translate_menu", mapOf("menu" to "expand"))
                // Both expand and to-page open the dictionary result through the same IO launch.
                // Only expand is tracked as a menu click.
                launchDictionaryResult(context, intent)
            }
            "ACTION_CLICK_TO_PAGE" -> {
                launchDictionaryResult(context, intent)
            }
            "ACTION_CLICK_PLAY" -> {
                Analytics4.track(context, "TB_part_translate_menu", mapOf("menu" to "play"))
            }
            "ACTION_CLICK_SHARE" -> Analytics4.track(context, "TB_part_translate_menu", mapOf("menu" to "share"))
            "ACTION_STOP_SPEECH" -> {
            }
            "action_enter_menu" -> context.setupOverlayTranslateActivity(moduleType = "module_float_window")
            "action_exit_menu" -> {
            }
            "ACTION_ENTER_DICTIONARY" -> {
                // These extras use camelCase keys, unlike the snake_case keys the favorite and
                // expand actions read. A missing source text becomes an empty string, and the
                // other values are passed on as they are, including null.
                val text = intent.getStringExtra("sourceText") ?: ""
                val resultText = intent.getStringExtra("targetText")
                val language = intent.getStringExtra("sourceLanguage")
                val toLanguage = intent.getStringExtra("targetLanguage")
                val uri = linkDictionaryDetailPage(text, language, toLanguage, resultText)
                val dictIntent = Intent(Intent.ACTION_VIEW)
                // Restricting the VIEW intent to this app's own package, with the BROWSABLE
                // category, makes the link resolve only to this app's handler and never to another
                // app or a chooser.
                dictIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                dictIntent.setPackage(context.packageName)
                dictIntent.data = uri
                // Assigning flags replaces any flags set before, leaving only NEW_TASK, which a
                // non-activity context needs.
                dictIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(dictIntent)
            }
            //剪贴板无障碍权限.
            "action_broadcast_request_accessibility" -> {
                showAccessibilitySettingDialog(context)
            }
            "action_broadcast_time_limit" -> {
                context.showSubscriptionDialog()
            }
            "com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED" -> {
                Analytics4.track(context, "ACCESS_service_connected")
                // Waiting for the service suspends this broadcast's coroutine. The
                // process-protection job below is launched only after that wait ends.
                if (FloatingWindowUtils.isFloatSettingOpen()) {
                    awaitService(context)
                }
                scope.launch(DispatcherProvider.io()) {
                    // A connect or destroy broadcast that arrives before initializeApp has set the
                    // handler is tracked but skips process protection.
                    if (::initializeHandler.isInitialized) {
                        initializeHandler.maybeProtectProcess(context, true)
                    }
                }
            }
            "com.lorrovia.overlay.service#BROADCAST_ACTION_DESTROY" -> {
                Analytics4.track(context, "ACCESS_service_destroy")
                scope.launch(DispatcherProvider.io()) {
                    if (::initializeHandler.isInitialized) {
                        initializeHandler.maybeProtectProcess(context, false)
                    }
                }
            }
            "broadcast_simple_click" -> {
                // The page opens only when all four snake_case extras are present, and nothing is
                // tracked for this click.
                openDictionaryActivity(
                    context,
                    intent.getStringExtra("source_text"),
                    intent.getStringExtra("source_language"),
                    intent.getStringExtra("target_text"),
                    intent.getStringExtra("target_language")
                )
            }
            "action_broadcast_copy_state_click" -> {
                ClipboardHelper.onClipboardCopied(context)
            }
            "log_into_main_event" -> {
            }
            "BROADCAST_ACTION_CLIPBOARD_ENABLED" -> {
            }
            "BROADCAST_ACTION_CLIPBOARD_UN_ENABLED" -> {
            }
        }
    }

    /**
     * 注册广播.
     */
    private fun registerReceiver(context: Context) {
        // This is an in-process bus, so only broadcasts sent through the same
        // LocalBroadcastManager reach actionReceiver. System or other-app broadcasts with these
        // action names do not.
        receiverManager = LocalBroadcastManager.getInstance(context)
        // Only actions added here reach handleBroadcastAction. A new branch in its when block also
        // needs a matching addAction here.
        val filter = IntentFilter().apply {
            addAction("BROADCAST_ACTION_CLIPBOARD_TEXT")
            addAction("BROADCAST_ACTION_OPEN_NOTIFICATION")
            addAction("BROADCAST_ACTION_CLOSE_NOTIFICATION")
            addAction("ACTION_CLICK_COPY")
            addAction("ACTION_CLICK_PLAY")
            addAction("ACTION_CLICK_FAVOR")
            addAction("ACTION_CLICK_EXPAND")
            addAction("ACTION_CLICK_TO_PAGE")
            addAction("ACTION_CLICK_SHARE")
            addAction("ACTION_MENU_SHOW")
            addAction("ACTION_MENU_CLICK_DICT")
            addAction("ACTION_MENU_CLICK_TRANS_ALL")
            addAction("ACTION_MENU_CLICK_SETTING")
            addAction("ACTION_MENU_CLICK_CLOSE")
            addAction("ACTION_MENU_CLICK_MOVE")
            addAction("ACTION_MENU_CLICK_PHOTO")
            addAction("ACTION_MENU_CLICK_GRAMMAR")
            addAction("com.zaz.translate.ACTION_FLOATING_OPENED")
            addAction("com.zaz.translate.ACTION_FLOATING_CLOSED")
            //------------------------------------------------------------------------------------------
            addAction("ACTION_OVERLAY_TRANSLATE_START")
            addAction("ACTION_OVERLAY_TRANSLATE_SUCCESS")
            addAction("ACTION_OVERLAY_TRANSLATE_ERROR")
            addAction("ACTION_EDIT_TEXT_TRANSLATE_START")
            addAction("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS")
            addAction("ACTION_EDIT_TEXT_TRANSLATE_ERROR")
            addAction("ACTION_MULTI_TRANSLATE_START")
            addAction("ACTION_MULTI_TRANSLATE_SUCCESS")
            addAction("ACTION_MULTI_TRANSLATE_ERROR")
            addAction("ACTION_SETUP_MULTI_TRANSLATE")
            //------------------------------------------------------------------------------------------
            addAction("com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED")
            addAction("com.lorrovia.overlay.service#BROADCAST_ACTION_DESTROY")
            addAction("ACTION_DATA_ANALYSIS")
            addAction("action_broadcast_request_accessibility")
            addAction("action_broadcast_copy_state_click")
            addAction("action_enter_menu")
            addAction("action_exit_menu")
            addAction("broadcast_simple_click")
            addAction("ACTION_ENTER_DICTIONARY")
            addAction("INTENT_REMOTE_FETCH_SUCCESS")
            //------------------------------------------------------------------------------------------
            addAction("log_into_main_event")
            addAction("action_broadcast_time_limit")
            addAction("ACTION_MENU_CLICK_HOME") //首页
        }
        Logger3.debug("Sky", "register global Receiver")
        // Each call adds another registration for the same receiver.
        receiverManager?.registerReceiver(actionReceiver, filter)
    }

    private fun unregisterClipboardListener(context: Context) {
        // If the listener was never created, this returns without touching the clipboard service.
        val listener = clipboardListener ?: return
        val service = context.getSystemService(Context.CLIPBOARD_SERVICE)
        val clipboard = service as? ClipboardManager ?: return
        clipboard.removePrimaryClipChangedListener(listener)
        Logger3.info("Clipboard", "remove clipboard listener")
    }

    /**
     * 刷新通知栏状态.
     */
    fun setOverlayEnabled(hasAgree: Boolean) {
        // The refresh runs later on the main thread. Before initializeApp has created the
        // controller, it does nothing.
        scope.launch {
            overlayController?.refreshNotification(hasAgree)
        }
    }

    /**
     * Shows the floating bubble once the accessibility service reports enabled.
     */
    private suspend fun awaitService(context: Context) {
        // The floating window is opened only if awaitEnabled returns true. On false, the caller
        // simply goes on without the bubble.
        if (AccessibilityChecker.awaitEnabled(context)) {
            context.sendBroadcastOpenFloatingWindow()
        }
    }

    /**
     * The usage time limit is reached: offers the subscription page.
     */
    private fun Context.showSubscriptionDialog() {
        val subscribe = Intent(this, SubscriptionActivity::class.java)
        // The broadcast context may be the application context, so NEW_TASK is required to start
        // the activity.
        subscribe.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(subscribe)
    }

    private fun startWelcomeWithDictionary(context: Context) {
        val welcome = Intent(context, WelcomeActivity::class.java)
        welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The boolean extra reuses the dictionary menu action name as its key, so the welcome
        // screen can tell that it was opened from this menu entry.
        welcome.putExtra("ACTION_MENU_CLICK_DICT", true)
        context.startActivity(welcome)
    }

    private fun openOverlayTranslate(intent: Intent, context: Context) {
        // Reads the camelCase extras, with an empty string for missing source text, and always
        // opens with module_float_window as the module.
        val text = intent.getStringExtra("sourceText") ?: ""
        val resultText = intent.getStringExtra("targetText")
        val language = intent.getStringExtra("sourceLanguage")
        val toLanguage = intent.getStringExtra("targetLanguage")
        context.setupOverlayTranslateActivity(text, language, toLanguage, resultText, "module_float_window")
    }

    /**
     * Nested in the object so it can call the object's private registration methods and read
     * initializeHandler.
     */
    private class ClipboardChangeListener(
        private val context: Context
    ) : ClipboardManager.OnPrimaryClipChangedListener {

        override fun onPrimaryClipChanged() {
            // The listener removes itself and asks to be re-added 1000 ms later. Clip changes
            // inside that second are not seen. If initializeHandler is not set yet, it is never
            // re-added.
            unregisterClipboardListener(context)
            if (::initializeHandler.isInitialized) {
                initializeHandler.postDelayed({ registerClipboardListener(context) }, 1000)
            }
            // Everything after the re-registration step is wrapped, so a failing clipboard read
            // only prints a stack trace and does not throw out of the callback.
            try {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = manager.primaryClip
                val description = clip?.description
                val label = description?.label
                val isEnableCopy = ClipboardHelper.isClipboardEnabled(context)
                // A clip whose label contains this app's package name does not trigger the
                // floating clipboard broadcast, and neither does any clip while copy is disabled.
                // Clipboard_changed is tracked in every case.
                val containsPackage = label != null && label.contains(context.packageName)
                if (!containsPackage && isEnableCopy) {
                    Logger3.info("Clipboard", "enabled:$isEnableCopy, label:$label")
                    FloatingWindowUtils.sendFloatingClipboardBroadcast(context)
                }
                Analytics4.track(context, "Clipboard_changed")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
