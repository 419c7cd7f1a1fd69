/*
 * Hands clipboard text to one of two translation screens: text that passes isWebUrl opens the web
 * translation activity, and any other text opens the overlay translator. It also turns the three
 * translate intent actions into screen-tracking calls and reads or writes flags in the default
 * shared preferences of the application context. startScreenshotOcr starts the screenshot
 * translation setup in AccessService from a main-thread coroutine. Most public methods only
 * forward to a private method or extension that does the work.
 */
package unnamed

import android.app.ActivityManager
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.preference.PreferenceManager
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.translate.platformview.setupOverlayTranslateActivity
import com.lorrovia.translate.ui.webview.trans.TransWebActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * ClipboardHelper
 *
 * Translates the clipboard text (web translate for URLs, overlay translate otherwise),
 * sets up screenshot OCR through AccessService, reports translate actions and reads or
 * writes the related preferences.
 */
object ClipboardHelper {

    fun onClipboardCopied(context: Context) {
        translateClipboardText(context)
    }

    fun dispatchIntentAction(context: Context, intent: Intent) {
        handleTranslateAction(context, intent)
    }
    
    /**
     * The flag is stored under "key_notification", and apply() writes it to disk in the background
     * without blocking the caller.
     */
    fun setNotificationEnabled(context: Context, expand: Boolean) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        pref.edit().putBoolean("key_notification", expand).apply()
    }
    
    fun trackEvent(context: Context, event: String?, label: String) {
        recordEvent(context, event, label)
    }

    fun trackEventWithExtra(context: Context, event: String, label: String, extra: String) {
        recordEventWithExtra(context, event, label, extra)
    }

    fun getTranslateStyle(context: Context): String {
        return readTranslateStyle(context)
    }

    fun trackAction(context: Context, event: String?, label: String) {
        recordAction(context, event, label)
    }

    fun copyText(context: Context, label: String, text: String) {
        context.copyTextToClipboard(label, text)
    }

    /**
     * This returns true when "key_clipboard" has never been written, so clipboard handling stays
     * on until something stores false.
     */
    fun isClipboardEnabled(context: Context): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return pref.getBoolean("key_clipboard", true)
    }

    /**
     * The check is true on API 28 (Android 9) and on every earlier level.
     */
    fun isLegacyAndroid(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

    /**
     * Only the first clip item is read, and the method returns without doing anything when there
     * is no clip or the item has no text. URL-like text goes to TransWebActivity with the source
     * tag "clipboard", while any other text goes to the overlay with "module_clipboard".
     */
    private fun translateClipboardText(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return
        val text = clip.getItemAt(0)?.text?.toString() ?: return

        if (text.isWebUrl())
            TransWebActivity.launchFromContext(context, text, getLanguageTag(), "clipboard")
        else
            context.setupOverlayTranslateActivity(text, moduleType = "module_clipboard")
    }

    /**
     * A new MainScope runs the setup on the main thread. The stored "google_ocr_disable" flag is
     * negated, so false gives googleOcrEnable = true, and the stored Long timeout is narrowed with
     * toInt(), so 5L becomes 5.
     */
    fun startScreenshotOcr(context: Context) {
        MainScope().launch {
            val service      = context.applicationContext as Application
            val enableGoogleOcr = !PrefsStore.getBoolean("google_ocr_disable")
            val languageCode = context.getSavedLanguage()
            val saveService  = false

            AccessService.initTranslate(
                application             = service,
                googleOcrEnable         = enableGoogleOcr,
                googleOcrKey            = languageCode,
                debug                   = saveService,
                dashboardLeft           = resolveLanguage(context),
                dashboardRight          = resolveFirstLanguage(context),
                screenshotTimeOutMinute = PrefsStore.getLong("screen_shot_time_out_minute").toInt()
            )
        }
    }

    /**
     * A null action returns early, and an action outside the three listed ones matches no branch,
     * so nothing is tracked for it.
     */
    private fun handleTranslateAction(context: Context, intent: Intent) {
        when (intent.action ?: return) {
            "ACTION_EDIT_TEXT_TRANSLATE_START" -> AnalyticsHelper.trackScreen(context, "overlay_edit")
            "ACTION_SETUP_MULTI_TRANSLATE"     -> AnalyticsHelper.trackScreen(context, "multi_text")
            "ACTION_OVERLAY_TRANSLATE_START"   -> AnalyticsHelper.trackScreen(context, "overlay_text")
        }
    }

    private fun recordEvent(context: Context, event: String?, label: String) {
    }

    private fun recordEventWithExtra(context: Context, event: String, label: String, extra: String) {
    }

    private fun recordAction(context: Context, event: String?, label: String) {
    }

    /**
     * During a monkey test run this always returns "simple" without reading preferences. Otherwise
     * "simple" is also used when the key is missing or the stored value is null.
     */
    private fun readTranslateStyle(context: Context): String {
        if (ActivityManager.isUserAMonkey())
            return "simple"
        val pref = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return pref.getString("key_translate_style", "simple") ?: "simple"
    }
}
