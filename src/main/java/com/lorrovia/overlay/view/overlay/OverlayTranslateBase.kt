/*
 * Base for floating translation overlays: it holds a lazily made content view, window manager and
 * local broadcast manager, plus helpers that subclasses share. A subclass builds its view in
 * createContentView. addContentView clears the last result, updateContentView turns an
 * accessibility node into text, package name and screen bounds, and removeContentView stops any
 * speech. translateForOverlayText runs a translation into an AutoTextView and keeps the result in
 * mTrans. On success it tags the view, records history and broadcasts a count; on failure it shows
 * an error. The history and log helpers send local broadcast intents, while readTranslateHistory
 * queries a store.
 */
package com.lorrovia.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import com.lorrovia.overlay.tools.setTextColorRes
import com.lorrovia.overlay.translate.Trans
import com.lorrovia.overlay.translate.TranslationHelper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.overlay.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.ColorRes
import unnamed.FloatingWindowUtils
import unnamed.NodeInfoUtils
import unnamed.TextSpeech
import unnamed.TranslateHistoryStore
import unnamed.TranslateStats
import unnamed.networkConnected

abstract class OverlayTranslateBase(val context: Context) {

    /**
     * The log methods below default to the overlay actions; a caller passes an edit-text or
     * multi-translate action to reuse the same extra keys.
     */
    companion object {
        /** Operation "start" */
        const val ACTION_OVERLAY_TRANSLATE_START = "ACTION_OVERLAY_TRANSLATE_START"

        /** Operation "error" */
        const val ACTION_OVERLAY_TRANSLATE_ERROR = "ACTION_OVERLAY_TRANSLATE_ERROR"

        /** Operation "success" */
        const val ACTION_OVERLAY_TRANSLATE_SUCCESS = "ACTION_OVERLAY_TRANSLATE_SUCCESS"

        /** Intent Extra: Original text */
        const val EXTRA_SOURCE_TEXT = "source_text"

        /** Intent Extra: Target language */
        const val EXTRA_TARGET_LANGUAGE = "target_language"

        /** Intent Extra: Package name */
        const val EXTRA_PACKAGE_NAME = "package_name"

        /** Intent Extra: Error message */
        const val EXTRA_ERROR = "error"

        // 编辑框翻译
        /** Operation "start" */
        const val ACTION_EDIT_TEXT_TRANSLATE_START = "ACTION_EDIT_TEXT_TRANSLATE_START"

        /** Operation "error" */
        const val ACTION_EDIT_TEXT_TRANSLATE_ERROR = "ACTION_EDIT_TEXT_TRANSLATE_ERROR"

        /** Operation "success" */
        const val ACTION_EDIT_TEXT_TRANSLATE_SUCCESS = "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS"

        // 多译
        /** Operation "start" */
        const val ACTION_MULTI_TRANSLATE_START = "ACTION_MULTI_TRANSLATE_START"

        /** Operation "error" */
        const val ACTION_MULTI_TRANSLATE_ERROR = "ACTION_MULTI_TRANSLATE_ERROR"

        /** Operation "success" */
        const val ACTION_MULTI_TRANSLATE_SUCCESS = "ACTION_MULTI_TRANSLATE_SUCCESS"

        /** Intent Extra: Source and target language */
        const val EXTRA_SOURCE_TARGET_LANGUAGE = "source_target_language"

        /** Intent Extra: Source of the translation */
        const val EXTRA_SOURCE = "translate_source"

        /** Intent Extra: Whether the result came from cache */
        const val EXTRA_CACHE = "cache"

        /** Translation type: Accessibility node */
        const val TYPE_ACCESSIBILITY = 0

        /** Translation type: Screenshot technology */
        const val TYPE_SCREENSHOT = 1

        /** 设置多译的 Action */
        const val ACTION_SETUP_MULTI_TRANSLATE = "ACTION_SETUP_MULTI_TRANSLATE"

        /** 源语言 */
        const val EXTRA_SOURCE_LANGUAGE = "source_language"

        /** Target text for translation page */
        const val EXTRA_TARGET_TEXT = "target_text"
    }

    /**
     * 窗口管理器
     */
    val windowManager: WindowManager by lazy {
        // Lazy, so the system service is fetched only on first access.
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * content of view
     */
    val contentView: View by lazy { createContentView() }

    /**
     * 用于发送 action 以供内部通信
     */
    val localBroadcastManager: LocalBroadcastManager by lazy {
        // insertTranslateHistory and updateTranslateHistory call getInstance directly instead of
        // using this property, but getInstance returns one shared manager per process, so both
        // paths reach the same receivers.
        LocalBroadcastManager.getInstance(
            context
        )
    }

    /**
     * The latest translation result is saved in this property
     */
    private var mTrans: Trans? = null

    /**
     * 文本 TextSpeech 阅读
     */
    internal val textSpeech: TextSpeech by lazy {
        // Lazy here only refers to the single shared TextSpeech value, so stopping it in
        // removeContentView stops whatever that shared instance is speaking.
        TextSpeech
    }

    /** 创建 ContentView 的子类 */
    abstract fun createContentView(): View

    /** 每个子类都会更新 ContentView */
    open fun updateContentView(
        nodeInfo: AccessibilityNodeInfo, type: Int
    ) {
        // getBoundsInScreen fills this fresh Rect in screen coordinates.
        val rect = Rect()
        nodeInfo.getBoundsInScreen(rect)
        val text = NodeInfoUtils.getText(nodeInfo)
        // A null package name becomes an empty string, so the text overload always receives a
        // non-null String; that overload is empty here, so a subclass must override it to show
        // anything.
        val packageName = nodeInfo.packageName?.toString() ?: ""
        updateContentView(text, packageName, rect, type)
    }

    /** 每个子类都会更新 ContentView */
    open fun updateContentView(
        text: CharSequence, packageName: String, rectInScreen: Rect, type: Int
    ) {

    }

    /** 每个子类都会添加 ContentView */
    open fun addContentView(type: Int, width: Int) {
        // Clears the previous result so nothing from an earlier overlay is mistaken for the new
        // translation before it completes.
        mTrans = null
    }

    /** 每个子类都会删除 ContentView */
    open fun removeContentView() {
        // 关闭文本到语音
        if (textSpeech.isSpeaking) {
            // Speech is stopped only when it is running, so removing an idle overlay does nothing
            // to TextSpeech.
            textSpeech.stop()
        }
    }

    /**
     * default
     */
    fun overlayParams(params: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
        // Reuses the given params or creates new ones, then zeroes position and size and anchors
        // at top-start, so x and y count from the screen's top-left corner and the window has no
        // size until a caller sets one.
        val layoutParams = params ?: FloatingWindowUtils.createFakeWindowParams()
        layoutParams.x = 0
        layoutParams.y = 0
        layoutParams.width = 0
        layoutParams.height = 0
        layoutParams.gravity = Gravity.TOP or Gravity.START
        return layoutParams
    }

    /**
     *  翻译浮动框文本
     */
    internal fun translateForOverlayText(
        context: Context,
        tvTranslation: AutoTextView,
        sourceText: String,
        sourceLanguage: String? = null,
        targetLanguage: String,
        onSuccess: ((Trans) -> Unit)? = null,
        onFailure: ((Trans) -> Unit)? = null
    ) {
        // The lambda receives the finished Trans; mTrans is set before the branch, so a failed
        // result is kept as well.
        TranslationHelper.bindTranslation(
            context, tvTranslation, sourceText, sourceLanguage, targetLanguage
        ) { trans ->
            mTrans = trans
            // Only code 0 counts as success; a null result or any other code takes the failure
            // branch.
            if (trans.result?.code == 0) {
                val translatedText = trans.result?.text
                tvTranslation.text = translatedText
                // The tag stores the text as set on the view, so other code can read the
                // translation back from the view by this id.
                tvTranslation.setTag(
                    R.id.id_translation_view_trans_result, tvTranslation.text
                )
                onSuccess?.invoke(trans)
                // History is written only when the text is non-null, yet a code-0 result with null
                // text still reaches onSuccess with the view text set to null.
                if (translatedText != null) {
                    insertTranslateHistory(
                        sourceText, translatedText, targetLanguage
                    )
                }
                // A new MainScope is created on each success just to run this stats call on the
                // main dispatcher.
                MainScope().launch {
                    TranslateStats.broadcastMessagingCount(tvTranslation.context)
                }
            } else {
                with(tvTranslation) {
                    // Connectivity picks the message: gray translating-error text when online, red
                    // network-error text when offline; both are set before onFailure runs.
                    if (context.networkConnected()) {
                        // 1.有网但翻译出错
                        setText(R.string.text_translating_error)
                        setTextColorRes(ColorRes.color_floating_failure_gray)
                    } else {
                        // 2.无网
                        setTextColorRes(ColorRes.color_floating_failure_red)
                        setText(R.string.network_error)
                    }
                    onFailure?.invoke(trans)
                }
            }
        }
    }

    /**
     * 插入翻译历史
     */
    fun insertTranslateHistory(
        text: String, translation: String, targetLanguageTag: String, isChecked: Boolean = false
    ) {
        // Receivers read these literal keys, not the EXTRA_ constants; the source language is
        // always "AUTO", scene is 1, and isChecked defaults to false here.
        val intent = Intent("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD")
        intent.putExtra("isChecked", isChecked)
        intent.putExtra("text", text)
        intent.putExtra("translation", translation)
        intent.putExtra("source_language", "AUTO")
        intent.putExtra("target_language", targetLanguageTag)
        intent.putExtra("scene", 1)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 更新翻译历史
     */
    fun updateTranslateHistory(text: String, translation: String, isChecked: Boolean = true) {
        // Same record shape as the insert, but without a target language, and isChecked defaults
        // to true.
        val intent = Intent("BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD")
        intent.putExtra("isChecked", isChecked)
        intent.putExtra("text", text)
        intent.putExtra("translation", translation)
        intent.putExtra("source_language", "AUTO")
        intent.putExtra("scene", 1)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * 查询翻译历史
     */
    fun readTranslateHistory(text: String, targetLanguageLocaleTag: String): Single<Array<Any>> {
        // The catch covers only exceptions thrown while building the Single and turns them into an
        // empty array; errors emitted later reach the subscriber. The lookup runs on the io
        // scheduler and is delivered on the main thread.
        return try {
            TranslateHistoryStore.find(text, "AUTO", targetLanguageLocaleTag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } catch (e: Exception) {
            e.printStackTrace()
            Single.just(arrayOf())
        }
    }

    /**
     * 翻译开始时记录
     */
    fun logStartTranslate(
        action: String = ACTION_OVERLAY_TRANSLATE_START,
        sourceText: String,
        targetLanguageTag: String,
        packageName: String
    ) {
        // The listeners for the given action receive the text, target tag and package; nothing is
        // returned.
        localBroadcastManager.sendBroadcast(Intent(action).apply {
            putExtra(EXTRA_SOURCE_TEXT, sourceText)
            putExtra(EXTRA_TARGET_LANGUAGE, targetLanguageTag)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
        })
    }

    /**
     * 在发生翻译错误时记录
     */
    fun logFailTranslate(
        action: String = ACTION_OVERLAY_TRANSLATE_ERROR,
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        errorMessage: String
    ) {
        // Carries the same extras as the start log plus the error message.
        localBroadcastManager.sendBroadcast(Intent(action).apply {
            putExtra(EXTRA_SOURCE_TEXT, sourceText)
            putExtra(EXTRA_TARGET_LANGUAGE, targetLanguageTag)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_ERROR, errorMessage)
        })
    }

    /**
     * 网络翻译成功时记录
     */
    fun logSuccessTranslate(
        action: String = ACTION_OVERLAY_TRANSLATE_SUCCESS,
        sourceText: String,
        sourceLanguage: String,
        targetLanguage: String,
        packageName: String,
        isCached: Boolean = false,
        source: String
    ) {
        localBroadcastManager.sendBroadcast(Intent(action).apply {
            putExtra(EXTRA_SOURCE_TEXT, sourceText)
            // Languages are joined with "&&", so "en" and "fr" become "en&&fr"; unlike the start
            // and fail logs, no separate target-language extra is sent.
            putExtra(EXTRA_SOURCE_TARGET_LANGUAGE, "${sourceLanguage}&&${targetLanguage}")
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_CACHE, isCached)
            putExtra(EXTRA_SOURCE, source)
        })
    }
}
