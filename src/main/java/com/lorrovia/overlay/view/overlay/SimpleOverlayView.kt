/*
 * Shows a rounded, theme-coloured panel over an on-screen text node, detects that text's language,
 * translates it and shows the result in place. updateContentView sizes and positions the overlay
 * window from the node's screen rectangle and resets per-node state. It then starts a coroutine
 * that resolves the languages and calls dealNodeInfo, which shows the progress bar and hands off
 * to translate. On success the translation fills the text view, a one-time guide animation may
 * play, and the open postTranslate hook runs. Tapping the panel broadcasts the source and target
 * text and languages locally, then removes the window and resets the text view's size.
 */
package com.lorrovia.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

import com.airbnb.lottie.LottieAnimationView
import com.lorrovia.lib.base.utils.MyViewOutlineProvider
import com.lorrovia.overlay.R
import com.lorrovia.overlay.tools.setTextColorRes
import com.lorrovia.overlay.translate.Trans

import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import unnamed.ColorUtils
import unnamed.LanguageUtils
import unnamed.Logger3
import unnamed.PreferenceHolder
import unnamed.ViewOutlineHelper
import unnamed.dpX
import unnamed.isDarkTheme
import unnamed.px
import unnamed.runSafely

open class SimpleOverlayView(context: Context) : OverlayTranslateBase(context),
    View.OnClickListener {
    /**
     * Pixel size of one dp, used as the padding unit in mode 1 layout.
     */
    private val mDp1: Int = context.resources.getDimensionPixelOffset(R.dimen.dp1)
    private val mainScope by lazy {
        MainScope()
    }
    /**
     * Latest detection coroutine; it is cancelled before a new one starts, so an older node's
     * detection does not go on to translate once cancellation takes effect.
     */
    private var detectJob: Job? = null
    private fun dim(@DimenRes res:Int):Int = context.resources.getDimensionPixelOffset(res)
    /**
     * Open hook, empty here, called last on the success path with the shown translation and its
     * view.
     */
    open fun postTranslate(translation: String, targetLanguageTag: String, tvTranslation: AutoTextView){}
    /**
     * Null means the preference has not been read yet; the first read loads it with a default of
     * true and caches it, so later calls skip storage.
     */
    private var _isShowClickGuide :Boolean? = null
    private fun isShowClickGuide() = _isShowClickGuide ?: (PreferenceHolder.getData("key_overlay_text_is_show_click_guide",true)).also {
        _isShowClickGuide = it
    }

    /**
     * Updates the cache and the stored preference together so they cannot disagree.
     */
    private fun setShowClickGuide(value:Boolean){
        _isShowClickGuide = value
        PreferenceHolder.putData("key_overlay_text_is_show_click_guide",value)
    }

    /**
     * On a non-empty trimmed result this records targetText, logs success and forwards the result
     * for display. An empty result or a failure only hides the progress bar. sourceLanguage is
     * taken from the result's detected language, or "AUTO", even when the text is empty.
     */
    private fun translate(
        context: Context,
        text: String,
        from: String? = null,
        to1: String,
        packageName: String,
        mode: Int
    ) {
        val tvTranslation = contentView.findViewById<AutoTextView>(R.id.tv_translation)!!
        translateForOverlayText(context,
            tvTranslation,
            text,
            from,
            to1,
            onSuccess = {
                val translation = it.result?.text?.trim()?.toString()

                sourceLanguage = it.from ?: "AUTO"
                if (!TextUtils.isEmpty(translation)) {
                    targetText = translation
                    logSuccessTranslate(
                        sourceText = text,
                        sourceLanguage = from ?: "AUTO",
                        targetLanguage = to1,
                        packageName = packageName,
                        source = it.result?.source ?: "unknown"
                    )
                    // translation is non-null here because TextUtils.isEmpty returned false for
                    // it.
                    postTranslate(translation!!, to1, mode)
                } else {
                    hideProgressBar(contentView)
                }

            },
            onFailure = {
                logFailTranslate(
                    sourceText = text,
                    targetLanguageTag = to1,
                    packageName = packageName,
                    errorMessage = it.result?.errorMessage ?: "unknown"
                )
                hideProgressBar(contentView)
            })
    }

    private fun postTranslate(translation: String, targetLanguageTag: String, mode: Int) {
        val tvTranslation = contentView.findViewById<AutoTextView>(R.id.tv_translation)!!
        tvTranslation.text = translation
        tvTranslation.setTextColorRes(R.color.color_floating_translation)
        // Stores the displayed text as a view tag under id_translation_view_trans_result.
        tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
        // The guide plays only while the preference is true, and the preference is cleared right
        // after, so it shows once.
        if (isShowClickGuide()) {
            val lottieGuide = contentView.findViewById<LottieAnimationView>(R.id.lottie_guide)!!
            val maxSize = context.resources.getDimension(R.dimen.dp54).toInt()
            lottieGuide.setMaxHeight(maxSize)
            lottieGuide.setMaxWidth(maxSize)
            lottieGuide.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The guide appears 400 ms after the result and is hidden at 4000 ms, so it is visible
            // for about 3.6 s.
            lottieGuide.postDelayed({
                lottieGuide.visibility = View.VISIBLE

            }, 400L)
            lottieGuide.postDelayed({
                lottieGuide.visibility = View.GONE


            }, 4000L)
            setShowClickGuide(false)

        }

        hideProgressBar(contentView)

        // The open hook runs after the text, colour and progress bar are settled.
        postTranslate(translation, targetLanguageTag, tvTranslation)
    }

    private fun preTranslate() {
        showProgressBar(contentView)
    }

    /**
     * Null-safe: does nothing if the view or its progress bar is absent.
     */
    private fun showProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility =
            View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
    }

    /**
     * Inflated through a Material light theme wrapper, so Material attributes resolve whatever
     * theme the given context carries. ACTION_DOWN calls performClick, which reaches onClick once
     * updateContentView has set the listener. ACTION_OUTSIDE removes the panel. Returning false
     * lets the view's normal touch handling go on.
     */
    override fun createContentView() = LayoutInflater.from(
        ContextThemeWrapper(
            context,
            R.style.Theme_MaterialComponents_Light
        )
    ).inflate(R.layout.layout_content_view_simple,null).also {
        it.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.performClick()
                }
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
            }
            false
        }
        ViewOutlineHelper.setOutlineProvider(
            MyViewOutlineProvider(
                context.resources.getDimensionPixelOffset(
                    R.dimen.dp04
                ).toFloat()
            ),
            it
        )
    }


    /**
     * This overload is deliberately left empty; only the text-and-rect overload drives the panel.
     */
    override fun updateContentView(nodeInfo: AccessibilityNodeInfo, mode: Int) {

    }
    /**
     * Acts only on taps on the panel itself. It sends the four shared fields under fixed extra
     * keys with the action "broadcast_simple_click", then closes the panel.
     */
    override fun onClick(view: View?) {
        if (view == contentView) {
            val keySourceText = "source_text"
            val keySourceLanguage = "source_language"
            val keyTargetText = "target_text"
            val keyTargetLanguage = "target_language"
            val intent = Intent("broadcast_simple_click").also {
                it.putExtra(keySourceText,   sourceText)
                it.putExtra(keySourceLanguage,  sourceLanguage)
                it.putExtra(keyTargetText,  targetText)
                it.putExtra(keyTargetLanguage,  targetLanguage)
            }
            localBroadcastManager.sendBroadcast(intent)

            removeContentView()
        }
    }

    /**
     * Cleanup runs only while attached and inside runCatching, so any failure is printed and
     * super.removeContentView still runs.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            runCatching {
                // Clearing the listener keeps taps from broadcasting until the next
                // updateContentView sets it again.
                contentView.setOnClickListener(null)
                val appCompatTextView =  contentView.findViewById<AppCompatTextView>(R.id.tv_translation)!!
                // The text is cleared and auto-size is reset to a 10–16 dp range with step 1 dp,
                // given in pixels, so the next text sizes itself from a clean state.
                appCompatTextView.text =""
                Logger3.log("Sky","reset text size:${appCompatTextView.textSize}")
                // Assigning textSize sets 16 in scaled pixels, the default unit of setTextSize.
                appCompatTextView.textSize= 16f
                // Auto-size calls are gated to Android O and later; older versions only get the
                // text and size reset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(appCompatTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                    runSafely {
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            appCompatTextView,
                            10.dpX.px.toInt(),
                            16.dpX.px.toInt(),
                            1.dpX.px.toInt(),
                            TypedValue.COMPLEX_UNIT_PX
                        )
                    }
                }
                // Removes the window synchronously, so isAttachedToWindow is false before super
                // runs.
                windowManager.removeViewImmediate(contentView)
            }.onFailure { it.printStackTrace() }
        }
        super.removeContentView()
    }

    /**
     * Places the window at x, y but keeps it GONE until updateContentView makes it visible.
     * addView is used only when the view is not attached, since the window manager refuses to add
     * the same view twice.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val params =
            overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
                .also {
                    it.x = x
                    it.y = y
                }
        contentView.visibility = View.GONE
        runCatching {
            if (!contentView.isAttachedToWindow) {
                windowManager.addView(contentView, params)
            } else {
                windowManager.updateViewLayout(contentView, params)
            }
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Per-node state: reset for each new node, filled by detection and translation, and read by
     * onClick.
     */
    var sourceText: String? = null
    var sourceLanguage: String? = null
    var targetText: String? = null
    var targetLanguage: String? = null

    override fun updateContentView(
        text: CharSequence,
        packageName: String,
        rectInScreen: Rect,
        mode: Int
    ) {
        super.updateContentView(text, packageName, rectInScreen, mode)
        // Enables tap handling; removeContentView clears it again.
        contentView.setOnClickListener(this)
        if (!contentView.isAttachedToWindow) {
            runCatching {
                windowManager.addView(contentView, contentView.layoutParams)
            }.onFailure { it.printStackTrace() }
        }



        // Example: text "Hi", a rect with left 10, top 20, right 110, bottom 60 and package "a.b"
        // give "Hi[10,20][110,60]a.b". The early return below needs the panel to be visible too,
        // so a hidden panel for the same node is rebuilt.
        val itemInfoFingerprint = "${text}${rectInScreen.toShortString()}$packageName"
        // 如果是同一个对象，就什么也不做
        if (contentView.getTag(R.id.id_content_view_node_info) == itemInfoFingerprint
            && contentView.visibility == View.VISIBLE
        ) return
        contentView.setTag(R.id.id_content_view_node_info, itemInfoFingerprint)
          // Per-node state is reset after the fingerprint check above.
          sourceText =  text.toString()
         targetText = ""
         sourceLanguage =  ""
         targetLanguage =  ""
        if (contentView.visibility !=
            View.VISIBLE
        ) {
            contentView.visibility = View.VISIBLE
        }


        // The background is rebuilt on each new node, with a 95% alpha fill and, on Android P and
        // later, a spot shadow colour, both chosen by dark or light theme.
        val bg = contentView.findViewById<View>(R.id.bg)!!
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        val radius = dim(R.dimen.dp8)
        shape.cornerRadius = radius.toFloat()
        if (context.isDarkTheme) {
            shape.setColor(
                ColorUtils.getColorWithAlpha(contentView.context, R.color.overlay_general_bg_dark_color, 0.95f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bg.outlineSpotShadowColor =
                    ColorUtils.getColor(contentView.context, R.color.overlay_general_bg_color)
            }
        } else {
            shape.setColor(
                ColorUtils.getColorWithAlpha(contentView.context, R.color.overlay_general_bg_color, 0.95f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bg.outlineSpotShadowColor = ColorUtils.getColorWithAlpha(
                    contentView.context,
                    R.color.overlay_general_bg_dark_color,
                    0.26f
                )
            }
        }
        bg.background = shape


        val tvTranslation: TextView = contentView.findViewById<AutoTextView>(R.id.tv_translation)!!


        val params = contentView.layoutParams as WindowManager.LayoutParams
        // Example for mode 1 with mDp1 = 3 and a rect with left 50, top 100, width 300, height 40:
        // the width is 360, x = 20, y = 70 and minHeight = 100. With left 5, x would be -25 and is
        // clamped to 0, so the panel shifts right.
        if (mode == 1) {


            params.width = rectInScreen.width() + mDp1 * 20
            params.x = max(rectInScreen.left - mDp1 * 10, 0)
            params.height =
                WindowManager.LayoutParams.WRAP_CONTENT
            tvTranslation.minHeight = (rectInScreen.height() + mDp1 * 20)
            params.y = max(rectInScreen.top - mDp1 * 10, 0)
        } else {
            // Other modes pad each side by simple_bg_margin, and minHeight equals the node's own
            // height.
            val simpleBgMargin = dim(R.dimen.simple_bg_margin)
            params.width = rectInScreen.width()+ simpleBgMargin* 2
            params.x = max(0, rectInScreen.left - simpleBgMargin)
            params.height =
                WindowManager.LayoutParams.WRAP_CONTENT
            tvTranslation.minHeight = (rectInScreen.height())
            params.y = max(0, rectInScreen.top - simpleBgMargin)
        }
        // Top-start gravity makes x and y offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP or Gravity.START

        // Empty text skips detection, so nothing is translated, but the layout update below still
        // applies.
        runCatching {
            val nodeText = text.toString()
            if (!TextUtils.isEmpty(nodeText)) {
                detectJob?.cancel()
                detectJob = mainScope.launch {
                    val langCode = LanguageUtils.detectLanguage(nodeText)
                    val to = LanguageUtils.resolveLanguage(context, nodeText, langCode)
                    // These values are recorded before translation; translate's success callback
                    // later overwrites sourceLanguage.
                    targetLanguage = to
                    sourceLanguage = langCode
                    // The panel may have been removed while detecting, so translation starts only
                    // if it is still attached.
                    if ( contentView.isAttachedToWindow) dealNodeInfo(
                        context,
                        nodeText,
                        langCode,
                        to,
                        packageName,
                        mode
                    )
                }
            }
            // Runs at once, before the launched coroutine completes.
            windowManager.updateViewLayout(contentView, params)

        }.onFailure { it.printStackTrace() }

    }

    /**
     * Clears old text and shows the progress bar before the request, so the hide calls in
     * translate's callbacks always follow a show.
     */
    private fun dealNodeInfo(
        context: Context,
        text: String,
        from: String? = null,
        to1: String,
        packageName: String,
        mode: Int
    ) {
        contentView.findViewById<AutoTextView>(R.id.tv_translation)!!.setText("")
        preTranslate()
        logStartTranslate(sourceText = text, targetLanguageTag = to1, packageName = packageName)
        translate(context, text, from, to1, packageName, mode)
    }

}
