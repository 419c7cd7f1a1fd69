/*
 * Starts screen translation by one of two routes: an accessibility service, or a screenshot read
 * by OCR, with a screen-capture permission request when no screenshot can be taken. dispatchMode
 * picks the route, and the capture runs on the executor when called from the main thread.
 * translateBitmap and translateTexts create the OcrTranslator on first use. startTranslation and
 * startTranslationList reuse it, and report failure through their callbacks while none exists.
 * stopTranslation tears down the overlay, the projection and the translator. Source and target
 * languages are filled at construction from saved values, or from locale-based defaults.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.media.projection.ui.MultiViewItem
import com.lorrovia.media.projection.ui.ProjectionPermissionActivity
import com.lorrovia.overlay.GlobalTranslateApi
import com.lorrovia.overlay.ICallback
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking

class OverlayTranslator {

    companion object

    /**
     * Set by registerCallback or setCallbackOf, which do the same thing; notifyCallback forwards
     * to it and reset clears it.
     */
    private var callback: ICallback? = null
    /**
     * Null until a translateBitmap or translateTexts call creates it, and null again after
     * stopTranslation; the start methods below never create it.
     */
    var translator: OcrTranslator? = null
        private set

    // OCR settings from GlobalTranslateApi: screenshot OCR on/off, its key, debug logging, and
    // the minutes a screen-capture grant is kept (read by ProjectionHelper)
    var timeDownMinute: Int? = null
    var googleOcrEnable: Boolean = true
    private var running: Boolean = false
    var googleOcrDebug: Boolean = false
    var googleOcrKey: String? = null
    private var lastText: String? = null

    // language state and client credentials
    var sourceLanguage: String? = null
        private set
    var targetLanguage: String? = null
        private set
    var clientId: String? = null
        private set
    var clientSecret: String? = null
        private set

    // references
    private var contextRef: WeakReference<Context>? = null
    // Dedicated executor for off-main capture thread
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    /**
     * Runs before any other member is used, so both languages are non-null after construction.
     */
    init {
        initLanguages()
    }


    /**
     * Register translation callback.
     */
    fun registerCallback(callback: ICallback?) {
        this.callback = callback
    }

    /**
     * Same effect as registerCallback; Java callers see it under the name setCallbackOf.
     */
    @JvmName("setCallbackOf")
    fun setCallback(callback: ICallback?) {
        this.callback = callback
    }

    /**
     * A null is stored in memory but not persisted, so the saved value comes back the next time an
     * instance reads it in initLanguages.
     */
    fun setLanguages(source: String?, target: String?) {
        if (source != null) TranslateHelper.saveSourceLanguage(source)
        sourceLanguage = source
        if (target != null) TranslateHelper.saveTargetLanguage(target)
        targetLanguage = target
    }

    fun setClientCredentials(clientId: String?, clientSecret: String?) {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

    /**
     * Start capture & translate with specified mode.
     * @param context Application context
     * @param mode 1 = screen capture, 2 = accessibility service if enabled,
     * other = accessibility service if enabled, else screen capture
     */
    suspend fun dispatchModeWithAppContext(context: Context, mode: Int) {
        // Only the application context is passed on, because the context may be held by a task on
        // the executor after this call returns.
        dispatchMode(context.applicationContext, mode)
    }

    suspend fun dispatchMode(context: Context, mode: Int) {
        if (googleOcrDebug) Log.d(GlobalTranslateApi.TAG, "dispatchMode $mode, ocr:$googleOcrEnable")

        // Mode 2 does nothing when accessibility is off, while any mode other than 1 or 2 falls
        // back to capture; for example, mode 0 with accessibility off captures.
        when (mode) {
            1 -> {
                // On the main thread the capture is handed to a pool thread and run there with
                // runBlocking, so dispatchMode returns before it finishes; elsewhere it suspends
                // the caller until done.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    executor.submit { runBlocking { tryStartProjection(context) } }
                } else {
                    tryStartProjection(context)
                }
            }
            2 -> {
                if (AccessibilityChecker.isEnabled(context)) {
                    startAccessService(context)
                }
            }
            else -> {
                if (AccessibilityChecker.isEnabled(context)) {
                    startAccessService(context)
                } else if (Looper.getMainLooper() == Looper.myLooper()) {
                    executor.submit { runBlocking { tryStartProjection(context) } }
                } else {
                    tryStartProjection(context)
                }
            }
        }
    }

    /**
     * Stop ongoing capture & translate and hide overlay loading state.
     * @return always true
     */
    fun stopTranslation(context: Context): Boolean {
        // Tears down in order: done state, overlay, projection, then translator. Clearing the
        // translator makes the next translateBitmap build a fresh one.
        GlobalTranslateApi.translateDoneState()
        OverlayHelper.dismiss(context)
        ProjectionHelper.stop(context)
        translator?.cancel()
        translator = null
        return true
    }

    /**
     * Translate a bitmap and return the translator's result code, or 1 without a translator.
     */
    suspend fun translateBitmap(context: Context, bitmap: Bitmap): Int {
        if (translator == null) translator = OcrTranslator(context)
        return translator?.translateBitmap(context, bitmap) ?: 1
    }

    suspend fun translateTexts(
        context: Context,
        lines: ArrayList<String?>,
        target: String?,
    ): Array<String?>? {
        if (translator == null) translator = OcrTranslator(context)
        // Null lines become empty strings so the output stays index-aligned with the input; the
        // target falls back to TranslateHelper's default when null.
        return translator?.translateTexts(context, lines.map { it.orEmpty() }, "", target ?: TranslateHelper.getTargetLanguageOrEnglish())
    }

    fun notifyCallback(code: Int, message: String?) {
        callback?.callback(code, message)
    }

    /**
     * Leaves the translator, the languages and the credentials untouched.
     */
    fun reset() {
        callback = null
        running = false
        lastText = null
        contextRef = null
    }

    fun startAccessService(ctx: Context) {
        val intent = Intent().apply {
            // An explicit component keeps the intent inside this package; the action string tells
            // AccessService what to start.
            component = ComponentName(ctx.packageName, AccessService::class.java.name)
            action = "com.lorrovia.overlay.core.AccessService#ACTION_NODES_START"
        }
        ctx.startService(intent)
    }

    private suspend fun tryStartProjection(context: Context) {
        // Screenshots are read by OCR, so they are taken only while OCR is enabled.
        if (!googleOcrEnable) return
        // A successful capture ends here, and translateBitmap's result code is discarded; only a
        // null screenshot leads to the permission path.
        if (captureAndTranslate(context)) {
            return
        }
        requestProjectionPermission(context)
    }

    private suspend fun captureAndTranslate(context: Context): Boolean {
        val capturer = ScreenCapturer()
        val bitmap = capturer.capture(context) ?: return false
        translateBitmap(context, bitmap)
        return true
    }

    private fun requestProjectionPermission(context: Context) {
        // With permission already held, the projection is started directly rather than asking
        // again.
        if (ProjectionState.hasPermission()) {
            ProjectionHelper.start(context)
            return
        }
        val intent = Intent(context, ProjectionPermissionActivity::class.java)
        // NEW_TASK is required because the context may be the application context rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun initLanguages() {
        sourceLanguage = TranslateHelper.readSourceLanguage()
        targetLanguage = TranslateHelper.readTargetLanguage()
        var defaultLang = Locale.getDefault().language
        defaultLang = if ("zh-CN" == defaultLang || "zh-TW" == defaultLang) "zh" else defaultLang

        // Example: locale "de" in the list with saved target "fr" gives source "de". If the target
        // is "de", the source is "en" instead, and a saved target of "en" with locale "en" gives
        // "af".
        if (sourceLanguage.isNullOrEmpty()) {
            if (defaultLang !in LanguageState.sourceLanguages()) {
                defaultLang = "en"
            }
            sourceLanguage = if (targetLanguage.isNullOrEmpty() || targetLanguage != defaultLang) {
                defaultLang
            } else {
                if (targetLanguage == "en") "af" else "en"
            }
        }

        // defaultLang may already have become "en" in the source step. On a fresh start with
        // locale "ja", source is "ja", so target becomes "en"; with locale "en", source "en" makes
        // the target "af".
        if (targetLanguage.isNullOrEmpty()) {
            if (defaultLang !in LanguageState.targetLanguages()) {
                defaultLang = "en"
            }
            targetLanguage = if (defaultLang != sourceLanguage) {
                defaultLang
            } else {
                if (defaultLang == sourceLanguage && sourceLanguage == "en") "af" else "en"
            }
        }
    }

    suspend fun startTranslation(context: Context, cb: TranslateCallbacks?) {
        // onStart always fires first. Without a translator, onResult(false, null) follows and
        // nothing is translated.
        cb?.onStart()
        if (translator != null) {
            translator?.translateSavedImage(context, cb)
        } else {
            cb?.onResult(false, null)
        }
    }

    suspend fun runTranslation(context: Context, callback: TranslateCallbacks?) {
        // Plain delegate to startTranslation.
        startTranslation(context, callback)
    }

    suspend fun startTranslationList(context: Context, list: List<MultiViewItem>?, cb: TranslateCallbacks?) {
        // Same pattern as startTranslation, applied to a list of items.
        cb?.onStart()
        if (translator != null) {
            translator?.translateItems(context, list, cb)
        } else {
            cb?.onResult(false, null)
        }
    }

    /**
     * Plain delegate to startTranslationList.
     */
    suspend fun runTranslationList(context: Context, list: List<MultiViewItem>?, callback: TranslateCallbacks?) {
        startTranslationList(context, list, callback)
    }
}
