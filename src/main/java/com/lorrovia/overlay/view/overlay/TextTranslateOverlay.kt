/*
 * Translates the text of the edit field behind an accessibility node and writes the translation
 * back into that field. handleNodeInfo reads and trims the node's text. When a stored pair for the
 * node has a matching source, it writes that translation at once. Otherwise it launches a
 * coroutine that works out the languages on the IO dispatcher. Back on the main thread, it places
 * a progress overlay over the node's screen bounds and asks TranslationHelper for a translation.
 * On success the text is set, saved and logged, the overlay is removed and the optional Handler
 * gets 300. On failure a status message shows, the overlay is dismissed after 1200 ms and the
 * Handler gets 400.
 */
package com.lorrovia.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.lorrovia.overlay.R
import com.lorrovia.overlay.tools.setTextColorRes
import com.lorrovia.overlay.translate.Trans
import com.lorrovia.overlay.translate.TranslationHelper
import com.google.gson.Gson
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.LanguageUtils
import unnamed.NetworkUtils
import unnamed.NodeInfoUtils
import unnamed.TranslateStats
import unnamed.getOverlayTextForNode
import unnamed.saveNodeText

class TextTranslateOverlay(context: Context, private val handler: Handler?) :
    OverlayTranslateBase(context) {
    /**
     * Coroutines launched here start on the main dispatcher. The property is a public var, so
     * callers can swap in another scope.
     */
    var scope: CoroutineScope = MainScope()
    /**
     * This one Rect is reused and filled by getBoundsInScreen on every position sync, so it holds
     * only the latest node's bounds.
     */
    private val bounds = Rect()

    override fun createContentView(): View {
        val contextThemeWrapper: Context =
            ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light)
        val layoutInflater = LayoutInflater.from(contextThemeWrapper)
        // Inflating with a null root means no parent layout params are applied here. The window
        // params are set later by syncPositionWithNode.
        val layout: View = layoutInflater.inflate(R.layout.layout_content_edit, null)
        layout.setOnTouchListener { v, event -> onOutsideTouch(v, event) }
        return layout
    }

    /**
     * Any outside touch removes the overlay, even while a translation is still running. Returning
     * false leaves the event unconsumed.
     */
    private fun onOutsideTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            removeContentView()
        }
        return false
    }

    private fun openWirelessSettings(tvStatus: TextView, it: View) {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be an
        // Activity.
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tvStatus.context.startActivity(intent)
    }

    private fun removeContentViewDelayed() {
        removeContentView()
    }

    /**
     * There are three outcomes. Code 0 with text applies the translation. Code 0 with null text
     * reports a synthetic error. Any other code, or a null result whose code is therefore null,
     * reports errorMessage or "unknown".
     */
    private fun handleTranslateResult(
        sourceText: String,
        targetLanguage: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,
        transResult: Trans
    ) {
        // result code 0 means the translation succeeded
        if (transResult.result?.code == 0) {
            val translated = transResult.result?.text
            if (translated != null) {
                // The value logged as the source language is the result's transliteration field,
                // or "AUTO" when that field is null.
                val sourceLang = transResult.result!!.transliteration ?: "AUTO"
                val provider = transResult.result?.source ?: "unknown"
                logSuccessTranslate(
                    "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS",
                    sourceText,
                    sourceLang,
                    targetLanguage,
                    packageName,
                    source = provider
                )
                insertTranslateHistory(sourceText, translated, targetLanguage)
                applyTranslation(sourceText, translated, targetLanguage, nodeInfo)
            } else {
                showTranslateError(
                    sourceText,
                    targetLanguage,
                    packageName,
                    "SUCCESS but translation==null"
                )
            }
        } else {
            val err = transResult.result?.errorMessage ?: "unknown"
            showTranslateError(sourceText, targetLanguage, packageName, err)
        }
    }

    private fun handleTranslateError(
        sourceText: String,
        targetLanguage: String,
        packageName: String,
        e: Throwable
    ) {
        showTranslateError(sourceText, targetLanguage, packageName, e.message ?: "unknown")
    }

    fun hideProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
    }

    fun showProgressBar(view: View?) {
        view?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.VISIBLE
    }

    fun addContentViewToWindow(layoutParams: WindowManager.LayoutParams) {
        // windowManager.addView throws if the view is already added, so a view that is already
        // attached or parented is skipped. Any other add failure is only printed.
        if (contentView.isAttachedToWindow || contentView.parent != null) return
        try {
            windowManager.addView(contentView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun translateOnBackground(
        sourceText: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,
    ) {
        withContext(Dispatchers.IO) {
            // Language detection and resolution run on the IO dispatcher, off the main thread.
            val sourceLanguage = LanguageUtils.detectLanguage(sourceText)
            val targetLanguage = LanguageUtils.resolveLanguage(context, sourceText, sourceLanguage)
            logStartTranslate(
                "ACTION_EDIT_TEXT_TRANSLATE_START",
                sourceText,
                targetLanguage,
                packageName
            )

            // The code switches back to Main because translateAndApply changes views and the
            // window layout.
            withContext(Dispatchers.Main) {
                translateAndApply(
                    sourceText = sourceText,
                    sourceLanguage = sourceLanguage,
                    targetLanguage = targetLanguage,
                    packageName = packageName,
                    nodeInfo = nodeInfo
                )
            }
        }
    }

    fun handleNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        val mSource = NodeInfoUtils.getText(nodeInfo).toString().trim()
        val packageName = nodeInfo.packageName?.toString() ?: ""

        // Text made only of whitespace becomes empty after trim, so it is ignored here.
        if (TextUtils.isEmpty(mSource)) return

        // On a cache hit the text is written directly. No overlay, progress bar, logging or
        // Handler message is involved.
        val cachedTranslation = findCachedTranslation(mSource, nodeInfo)
        if (cachedTranslation == null) {
            scope.launch {
                translateOnBackground(mSource, packageName, nodeInfo)
            }

        } else {
            setNodeText(nodeInfo, cachedTranslation)
        }
    }


    /**
     * ACTION_SET_TEXT replaces the whole content of the field. The stats coroutine is launched
     * even if performAction returns false. Anything thrown here is swallowed, so a failed write
     * gives no signal.
     */
    fun setNodeText(nodeInfo: AccessibilityNodeInfo, translation: String) {
        try {
            val arguments = Bundle()
            arguments.putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                translation
            )
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
            scope.launch {
                TranslateStats.broadcastMessagingCount(context)
                TranslateStats.incrementDayCounterNext(context)
            }
        } catch (ignored: Throwable) {
        }
    }

    fun showTranslateError(
        mSource: String, targetLanguage: String, packageName: String, error: String
    ) {
        val tvStatus: TextView = contentView.findViewById(R.id.tv_status)!!
        // When the network is up, a gray generic error appears. When it is down, a red network
        // message appears, and tapping it opens the wireless settings.
        if (NetworkUtils.isNetworkAvailable(context)) {
            tvStatus.setText(R.string.text_translating_error)

            tvStatus.setTextColorRes(R.color.color_floating_failure_gray)
        } else {
            tvStatus.setTextColorRes(R.color.color_floating_failure_red)
            tvStatus.setOnClickListener { openWirelessSettings(tvStatus, it) }
            tvStatus.setText(R.string.network_error)
        }

        tvStatus.visibility = View.VISIBLE

        logFailTranslate(
            "ACTION_EDIT_TEXT_TRANSLATE_ERROR",
            mSource,
            targetLanguage,
            packageName,
            error
        )

        // Dismissal is posted on the status view, so it runs on the main thread 1200 ms later.
        scheduleDismiss(tvStatus)

        // Progress complete
        hideProgressBar(contentView)

        // notify that the translation failed
        handler?.sendEmptyMessage(400)
    }

    fun scheduleDismiss(tvStatus: TextView?) {
        // If tvStatus is null, nothing is scheduled and the overlay stays until it is removed some
        // other way.
        tvStatus?.postDelayed({
            removeContentViewDelayed()
        }, 1200)
    }


    /**
     * The status text is hidden and cleared so the next showing starts blank. removeViewImmediate
     * detaches the view synchronously. super is called whether or not the view was attached.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                contentView.findViewById<TextView>(R.id.tv_status)?.apply {
                    visibility = View.GONE
                    text = ""
                }
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.removeContentView()
    }
    // ---------- micro steps ----------

    fun beginTranslating(nodeInfo: AccessibilityNodeInfo): Boolean {
        // This attaches and places the overlay first, then shows the progress bar. It always
        // returns true, so the guard in translateAndApply never stops the call.
        syncPositionWithNode(nodeInfo)

        val tvStatus: TextView = contentView.findViewById(R.id.tv_status)!!
        showProgressBar(contentView)

        return true
    }

    /**
     * The stored value is a JSON array of [translated, source]. For example, ["Hola","Hello"] with
     * sourceText "Hello" returns "Hola". If the field now holds other text, the sources differ and
     * null is returned. Any other size, bad JSON or a non-string element also gives null.
     */
    fun findCachedTranslation(
        sourceText: String,
        nodeInfo: AccessibilityNodeInfo
    ): String? {
        return try {
            val info = getOverlayTextForNode(context, nodeInfo) ?: return null
            val arr = Gson().fromJson(info, JsonArray::class.java)
            if (arr.size() == 2) {
                val translated = arr[0].asString
                val source = arr[1].asString
                if (source == sourceText) translated else null
            } else null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    fun syncPositionWithNode(nodeInfo: AccessibilityNodeInfo) {
        // read + normalize window params
        val lp = contentView.layoutParams.let {
            // The safe cast yields null when the view has no window params yet, and overlayParams
            // receives that null.
            overlayParams(it as? WindowManager.LayoutParams)
        }
        // The view is added before its params are changed. The values below are then applied
        // through updateViewLayout.
        addContentViewToWindow(lp)
        nodeInfo.getBoundsInScreen(bounds)
        // The overlay exactly covers the field. For example, bounds (100,400)-(700,520) give
        // x=100, y=400, width=600 and height=120.
        lp.x = bounds.left
        lp.y = bounds.top
        lp.width = bounds.width()
        lp.height = bounds.height()

        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }

        try {
            windowManager.updateViewLayout(contentView, lp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateContentView(nodeInfo: AccessibilityNodeInfo, action: Int) {
        // The action argument is ignored, so every update takes the same path.
        handleNodeInfo(nodeInfo)
    }

    fun saveTranslation(sourceText: String?, translated: String?, nodeInfo: AccessibilityNodeInfo) {
        // A result identical to its source is not stored, so the cache never maps text to itself.
        // Two nulls also count as equal and are skipped.
        if (sourceText == translated) return
        saveNodeText(context, sourceText, translated, nodeInfo)
    }

    fun applyTranslation(
        sourceText: String,
        translated: String,
        targetLanguage: String,
        nodeInfo: AccessibilityNodeInfo,

        ) {
        // The order is: write the field, store the pair for later cache hits, remove the overlay,
        // then signal 300.
        setNodeText(nodeInfo, translated)
        saveTranslation(sourceText, translated, nodeInfo)

        hideProgressBar(contentView)
        removeContentView()

        // notify that the translation was applied
        handler?.sendEmptyMessage(300)
    }

    private fun translateAndApply(
        sourceText: String,
        sourceLanguage: String?,
        targetLanguage: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,

        ) {
        if (!beginTranslating(nodeInfo)) return
        // Callbacks go either to handleTranslateResult or to handleTranslateError. Both of them
        // end by hiding the progress bar and notifying the Handler.
        TranslationHelper.translateWithCallbacks(
            context = context,
            sourceText = sourceText,
            source = sourceLanguage,
            targetLanguage = targetLanguage,
            onNext = { handleTranslateResult(sourceText, targetLanguage, packageName, nodeInfo, it) },
            onError = { handleTranslateError(sourceText, targetLanguage, packageName, it) },
        )
    }

    companion object
}
