/*
 * Shows a floating translation card over other apps through the WindowManager, placed just above
 * or below the screen rectangle that holds the picked text. updateContentView hands off to a
 * coroutine that attaches the view if needed. On the IO dispatcher it finds the languages, any
 * transliteration and the favorite state, then sizes the card from measured text heights and
 * positions it with contentViewY. When there is no transliteration, preTranslate shows a spinner
 * and dealNodeInfo starts translate, whose success callback fills the card through postTranslate.
 * The text and language fields are shared state that the copy, favorite and expand buttons send
 * out as local broadcasts, and removeContentView clears them when the card closes.
 */
package com.lorrovia.overlay.view.overlay

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper

import com.lorrovia.lib.base.utils.MyViewOutlineProvider
import com.lorrovia.overlay.tools.isFavorite

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.lorrovia.overlay.R
import unnamed.ColorRes
import unnamed.ColorUtils
import unnamed.DispatcherProvider
import unnamed.LanguageUtils
import unnamed.LayoutIds
import unnamed.Logger3
import unnamed.Transliterator
import unnamed.ViewOutlineHelper
import unnamed.getScreenWidth
import unnamed.isDarkTheme
import unnamed.setTint

/**
 * Acts as its own click listener for the three menu buttons, which onClick routes by view id.
 */
class GeneralOverlayView(
    context: Context
) : OverlayTranslateBase(context), View.OnClickListener {

    /**
     * Created on first use by updateContentView; MainScope runs on the main dispatcher, so
     * blocking work inside it switches to the IO dispatcher explicitly.
     */
    private val mainScope by lazy { MainScope() }
    /**
     * Kept so that each dealNodeInfo call can cancel the previous translation before it starts a
     * new one.
     */
    private var translateJob: Job? = null
    /**
     * The text and languages behind the card now on screen, written during update and translation
     * and read by the copy, favorite and expand handlers; removeContentView resets all four to
     * null.
     */
    private var sourceText: String? = null
    private var sourceLanguage: String? = null
    private var targetText : String? = null
    private var targetLanguage : String? = null

    /**
     * Inflates the card under a Material light theme and wires dismissal: the back key, a tap on
     * the root around the card, or a touch reported outside the window all call removeContentView,
     * while taps on the card itself are consumed.
     */
    override fun createContentView(): View {

        val contextWrapper = ContextThemeWrapper(
            context, R.style.Theme_MaterialComponents_Light)

        val view = LayoutInflater.from(contextWrapper).inflate(LayoutIds.layout_content_view, null)

        (view as? BaseOverlayView)?.setOnBackClickListener = {
            removeContentView()
            true
        }

        view.setOnClickListener {
            removeContentView()
        }
        view.findViewById<View>(R.id.bg)!!.setOnClickListener {
            // Swallow clicks on the card so they don't reach the dismissing root listener
        }
        // Returns false so normal click dispatch still runs; ACTION_UP calls performClick so the
        // root's dismissing click listener fires, and ACTION_OUTSIDE, reported for touches beyond
        // the window, dismisses directly.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    v.performClick()
                }
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
            }
            return@setOnTouchListener false
        }

        val copyView = view.findViewById<View>(R.id.menu_copy_click)!!
        val favoriteView = view.findViewById<View>(R.id.menu_favorites_click)!!
        val linkView = view.findViewById<View>(R.id.menu_expand_click)!!
        val itemView = view.findViewById<View>(R.id.item_bg)!!

        // One circular outline provider is shared by the three round menu buttons, and the item
        // background gets its own provider rounded by the dp8 dimension.
        val provider = MyViewOutlineProvider(0F, MyViewOutlineProvider.CIRCLE)
        ViewOutlineHelper.attach(provider, copyView)
        ViewOutlineHelper.attach(provider, favoriteView)
        ViewOutlineHelper.attach(provider, linkView)

        val cornerRadius = this.dim(R.dimen.dp8)
        val itemOutlineProvider = MyViewOutlineProvider(cornerRadius.toFloat())
        ViewOutlineHelper.attach(itemOutlineProvider, itemView)

        copyView.setOnClickListener(this)
        favoriteView.setOnClickListener(this)
        linkView.setOnClickListener(this)

        return view
    }

    /**
     * Moves the card to the given window coordinates, adding it when detached or relaid out when
     * attached; it is left GONE so updateContentViewImpl can reveal it only after sizing, and
     * window-manager exceptions are printed and swallowed.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)

        val layoutParams = contentView.layoutParams as? WindowManager.LayoutParams
        val wlp = this.overlayParams(layoutParams)
        wlp.x = x
        wlp.y = y
        contentView.visibility = View.GONE
        try {
            if (contentView.isAttachedToWindow.not()) {
                windowManager.addView(contentView, wlp)
            } else {
                windowManager.updateViewLayout(contentView, wlp)
                Logger3.debug("SkyOverlay", "updateContentView, 02")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the window synchronously, stops speech and clears the shared fields so that a later
     * copy or favorite cannot act on stale text, then broadcasts ACTION_REMOVE_VIEW before the
     * base class finishes its own teardown.
     */
    override fun removeContentView() {

        if (contentView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(contentView)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        textSpeech.stop()
        sourceText = null
        sourceLanguage = null
        targetText = null
        targetLanguage = null
        localBroadcastManager.sendBroadcast(Intent(ACTION_REMOVE_VIEW))
        super.removeContentView()
    }

    /**
     * Blanks the translation text and logs the start, then cancels any running translation job and
     * launches translate in a new coroutine on the main dispatcher.
     */
    fun dealNodeInfo(
        text: String,
        sourceLang: String? = null,
        targetLang: String,
        packageName: String
    ) {

        contentView.findViewById<TextView>(R.id.tv_translation)!!.text = ""
        logStartTranslate(ACTION_OVERLAY_TRANSLATE_START, text, targetLang, packageName)

        translateJob?.cancel()
        translateJob = MainScope().launch(DispatcherProvider.main()) {
            translate(text, sourceLang, targetLang, packageName)
        }
    }

    /**
     * The base class updates first; the layout work then runs as a coroutine, because language
     * detection and the favorite lookup suspend.
     */
    override fun updateContentView(
        text: CharSequence,
        packageName: String,
        rectInScreen: Rect,
        flags: Int
    ) {
        super.updateContentView(text, packageName, rectInScreen, flags)

        mainScope.launch {
            updateContentViewImpl(text, packageName, rectInScreen, flags)
        }
    }

    private suspend fun updateContentViewImpl(
        text: CharSequence,
        packageName: String,
        rectInScreen: Rect,
        flags: Int
    ) {

        val textString = text.toString()

        // The id joins text, rectangle and package, e.g. "Hi" + "[10,20][30,40]" + package name;
        // the card is rebuilt only when this differs from the stored tag or the card is hidden, so
        // the same node shown again while visible is skipped.
        val id = textString + rectInScreen.toShortString() + packageName
        val vTag = contentView.getTag(R.id.id_content_view_node_info)

        // Attaches the card on the main thread before any measuring or layout update, since
        // updateViewLayout below needs an attached view.
        withContext(DispatcherProvider.main()) {

            if (!contentView.isAttachedToWindow) {
                val wlp = this@GeneralOverlayView
                    .overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
                try {
                    windowManager.addView(contentView, wlp)
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }

        if (vTag != id || contentView.visibility != View.VISIBLE) {

            sourceText = textString
            targetText = null
            contentView.setTag(R.id.id_content_view_node_info, id)
            // Clearing this tag, together with nulling targetText, makes the copy button do
            // nothing until a new translation arrives.
            contentView.findViewById<View>(R.id.menu_copy_click)!!.setTag(R.id.id_translation_view_trans_result, null)

            val dispatcher = DispatcherProvider.io()

            // Locals filled on the IO dispatcher; sourceLanguage here is a local, so the field of
            // that name is only written by translate's success callback, while targetLanguage is
            // copied to its field inside the block.
            var sourceLanguage: String? = null
            var targetLanguage: String = ""
            var transliteratorContent: String? = null
            var isFavorite: Boolean = false

            // Detection, transliteration and the favorite lookup run on the IO dispatcher; the
            // view work after this block resumes on mainScope's main dispatcher.
            withContext(dispatcher) {

                // 获取文本所用语言
                sourceLanguage = LanguageUtils.detectLanguage(textString)
                targetLanguage = LanguageUtils.resolveLanguage(context, textString)
                this@GeneralOverlayView.targetLanguage = targetLanguage

                transliteratorContent = Transliterator.transliterate(textString, targetLanguage)

                isFavorite = this@GeneralOverlayView
                    .isFavorite(textString, sourceLanguage, targetLanguage)
            }

            // Non-null cast: relies on the card holding WindowManager.LayoutParams, as it does
            // once added to the window manager.
            val params = contentView.layoutParams as WindowManager.LayoutParams
            val bg = contentView.findViewById<View>(R.id.bg)!!
            val tvContent = contentView.findViewById<TextView>(R.id.tv_content)!!
            contentView.findViewById<View>(R.id.item_bg)
            val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)!!

            val color = ColorUtils.getColor(context, R.color.color_222222)
            contentView.findViewById<ImageView>(R.id.menu_expand)!!.setTint(color)
            contentView.findViewById<ImageView>(R.id.menu_copy)!!.setTint(color)
            // True in dark theme; it picks the night favorite selector here and the dark card
            // background below.
            val f = context.isDarkTheme
            val favorResId = if (f) {
                R.drawable.float_favorite_selector_night
            } else {
                R.drawable.float_favorite_selector
            }
            contentView.findViewById<ImageView>(R.id.menu_favorites)!!.apply {
                setImageResource(favorResId)
                isSelected = isFavorite
            }

            val menuGroup = contentView.findViewById<View>(R.id.menu_group)!!
            // The menu is shown only when a transliteration exists; otherwise it stays hidden
            // until postTranslate reveals it.
            menuGroup.visibility = if (transliteratorContent.isNullOrEmpty()) View.GONE else View.VISIBLE

            tvContent.text = textString
            // The heights of four and thirteen sample lines from line() cap the source and
            // translation areas.
            val maxContentHeight = this.calTextHeight(tvContent, line(4))
            val maxTranslateHeight = this.calTextHeight(tvTranslation, line(13))

            val contentHeight = min(
                calTextHeight(tvContent, textString),
                maxContentHeight)

            // calTextHeight returns 0 for a null transliteration, so a zero height here means the
            // translation is still pending.
            var translateHeight = min(
                calTextHeight(tvTranslation, transliteratorContent),
                maxTranslateHeight)

            // Reserves room for the pending translation: the full thirteen-line cap when the
            // source already fills its four-line cap, otherwise twice the source height, e.g. a
            // 60px source under a 120px cap reserves 120px.
            if (translateHeight == 0) {
                translateHeight = if (contentHeight == maxContentHeight) {
                    maxTranslateHeight
                } else {
                    contentHeight * 2
                }
            }

            val height = this.calLayoutHeight(contentHeight, translateHeight)
            val newY = this.contentViewY(rectInScreen, height)

            // A newY past the rectangle's bottom means contentViewY placed the card below the
            // text, so the background is pinned to the window's top edge; otherwise it is pinned
            // to the bottom edge, facing the text above.
            if (newY > rectInScreen.bottom) {
                (bg.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP
            } else {
                (bg.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
            }

            Logger3.debug("SkyOverlay", "rectInScreen:${rectInScreen.toString()}")
            Logger3.debug("SkyOverlay", "height:${rectInScreen.bottom}, newY:$newY")

            // Width -1 is MATCH_PARENT; TOP|START gravity makes params.y an absolute offset from
            // the top of the screen.
            params.width = -1
            params.height = height
            params.gravity = Gravity.TOP or Gravity.START

            // Rounded background at 90% alpha; the spot shadow color is set only on API 28 and up,
            // where outlineSpotShadowColor exists.
            val gd = GradientDrawable()
            gd.shape = GradientDrawable.RECTANGLE
            gd.cornerRadius = dim(R.dimen.dp8).toFloat()

            if (f) {
                gd.setColor(
                    ColorUtils.getColorWithAlpha(
                        contentView.context, ColorRes.overlay_general_bg_dark_color, 0.9F
                    )
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bg.outlineSpotShadowColor = ColorUtils.getColor(contentView.context, ColorRes.overlay_general_bg_color)
                }
            } else {
                gd.setColor(
                    ColorUtils.getColorWithAlpha(
                        contentView.context, ColorRes.overlay_general_bg_color, 0.9F
                    )
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    bg.outlineSpotShadowColor = ColorUtils.getColorWithAlpha(
                        contentView.context, ColorRes.overlay_general_bg_dark_color, 0.26F)
                }
            }
            bg.setBackground(gd)
            tvTranslation.setTextColor(color)
            tvContent.setTextColor(ColorUtils.getColor(context, R.color.color_A8A8A8))

            transliteratorContent?.let {
                if (it.isNotEmpty()) {
                    tvTranslation.text = it
                }
            }

            // A translation request starts only for non-empty text with no transliteration; the
            // spinner appears first, and the job starts only if the card is still attached.
            if (!TextUtils.isEmpty(textString)) {
                if (transliteratorContent.isNullOrEmpty()) {
                    this.preTranslate()
                    if (contentView.isAttachedToWindow) {
                        this.dealNodeInfo(textString, sourceLanguage, targetLanguage, packageName)
                    }
                }
            }

            // The window is moved and made visible only after its contents and height are set; if
            // updateViewLayout throws, visibility is left as it was.
            params.y = newY
            try {
                windowManager.updateViewLayout(contentView, params)
                contentView.visibility = View.VISIBLE
                Logger3.debug("SkyOverlay", "updateContentView, 01, isVisible")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Converts pixels to dp plus 0.5, e.g. 30px at density 2 gives 15.5f; the result stays a float
     * and is not truncated.
     */
    private fun px2dp(px: Float): Float {
        val density = this.context.resources.displayMetrics.density
        return (px / density + 0.5f)
    }

    /**
     * Builds n lines of sample text for height measurement, e.g. line(3) is "Hi\nHi\nHi".
     */
    private fun line(lines: Int): String {
        val stringBuilder = StringBuilder()
        for (i in 0 until lines) {
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append("\n")
            }
            stringBuilder.append("Hi")
        }
        return stringBuilder.toString()
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.menu_copy_click -> {
                onClickCopy(v)
            }
            R.id.menu_favorites_click -> {
                onClickFavorite(v)
            }
            R.id.menu_expand_click -> {
                onClickExpand()
            }
        }
    }

    /**
     * Prefers the translation tagged by postTranslate and falls back to targetText; with neither
     * it returns before the toast or broadcasts, otherwise it sends the clipboard intent and then
     * ACTION_CLICK_COPY.
     */
    private fun onClickCopy(v: View?) {

        var text: String? = v?.getTag(R.id.id_translation_view_trans_result) as? String
        if (text == null) {
            text = this.targetText ?: return
        }

        val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
        intent.putExtra("label", "floating")
        intent.putExtra("text", text)

        Toast.makeText(
            context.applicationContext,
            R.string.text_copy_success,
            Toast.LENGTH_SHORT
        )
            .show()
        localBroadcastManager.sendBroadcast(intent)
        localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_COPY))
    }

    /**
     * Flips the favorite icon's selected state in the view and broadcasts the current text and
     * languages with ACTION_CLICK_FAVOR.
     */
    private fun onClickFavorite(v: View?) {

        contentView.findViewById<View>(R.id.menu_favorites)!!.let {
            it?.isSelected = !(it.isSelected)
        }

        val intent = Intent(ACTION_CLICK_FAVOR)
        intent.putExtra("source_text", sourceText)
        intent.putExtra("source_language", sourceLanguage)
        intent.putExtra("target_text", targetText)
        intent.putExtra("target_language", targetLanguage)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Broadcasts before dismissing, because removeContentView nulls the fields this intent
     * carries.
     */
    private fun onClickExpand() {

        val intent = Intent(ACTION_CLICK_EXPAND)
        intent.putExtra("source_text", sourceText)
        intent.putExtra("source_language", sourceLanguage)
        intent.putExtra("target_text", targetText)
        intent.putExtra("target_language", targetLanguage)
        localBroadcastManager.sendBroadcast(intent)

        this.removeContentView()
    }

    /**
     * Returns false when the application context is not an Application or any argument is null;
     * otherwise the Application extension isFavorite decides.
     */
    fun isFavorite(
        source: String?,
        from: String?,
        to: String?
    ): Boolean {

        val application = context.applicationContext
        if (application is Application) {
            return application.isFavorite(source ?: return false, from ?: return false, to ?: return false)
        }

        return false
    }

    /**
     * Hides the menu, blanks the translation and shows the spinner, ready for dealNodeInfo's
     * result.
     */
    fun preTranslate() {

        val tvTrans = this.contentView.findViewById<TextView>(R.id.tv_translation)!!
        val menuGroup = contentView.findViewById<View>(R.id.menu_group)!!
        menuGroup.visibility = View.GONE
        tvTrans.text = ""
        this.showProgressBar(contentView)
    }

    /**
     * Looks up the favorite state on the IO dispatcher, then requests the translation. Success
     * with non-empty text records the shared fields, fills the card through postTranslate and logs
     * the source as "AUTO" when none was given. An empty result only hides the spinner, and
     * failure logs the error message before hiding it.
     */
    private suspend fun translate(
        content: String,
        sourceLanguage: String?,
        targetLanguage: String,
        packageName: String
    ) {

        val tvTrans = this.contentView.findViewById<AutoTextView>(R.id.tv_translation)!!
        val favor = withContext(DispatcherProvider.io()) {
            this@GeneralOverlayView.isFavorite(content, sourceLanguage, targetLanguage)
        }

        translateForOverlayText(context, tvTrans, content, sourceLanguage, targetLanguage,
            { trans ->
                val rt = trans.result?.text
                if (!TextUtils.isEmpty(rt)) {
                    sourceText = content
                    this.sourceLanguage = sourceLanguage
                    targetText = rt
                    postTranslate(targetLanguage, rt!!, favor)

                    logSuccessTranslate(ACTION_OVERLAY_TRANSLATE_SUCCESS, content,
                        sourceLanguage ?: "AUTO", targetLanguage, packageName, false,
                        trans.result?.source ?: "unknown")
                } else {
                    this.hideProgressBar(contentView)
                }
            },
            { trans ->
                val rt = trans.result
                logFailTranslate(ACTION_OVERLAY_TRANSLATE_ERROR, content, targetLanguage, packageName, rt?.errorMessage ?: "unknown")
                this.hideProgressBar(contentView)
            }
        )
    }

    /**
     * Places the card so it ends offset pixels above the text's top, since bottom minus the
     * rectangle's height is its top; e.g. bottom 900, rectangle height 50, card 400, margin 16,
     * dp30 30 gives offset 14 and newY 436; a result of zero or less falls back to bottom +
     * offset, below the text.
     */
    fun contentViewY(screenRect: Rect, screenHeight: Int): Int {

        val margin = dim(R.dimen.general_bg_h_margin)
        val offset = dim(R.dimen.dp30) - margin

        val newY = screenRect.bottom - screenHeight - screenRect.height() - offset

        if (newY > 0) {
            return newY
        } else {
            return screenRect.bottom + offset
        }
    }

    private fun showProgressBar(contentView: View?) {

        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {

        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
    }

    /**
     * Reveals the menu and favorite icon, shows the translation and hides the spinner; the copy
     * tag is set only for non-empty text, so copy falls back to targetText otherwise.
     */
    fun postTranslate(
        targetLanguage: String?,
        targetText: String,
        isFavorite: Boolean
    ) {

        val menuCopy = contentView.findViewById<View>(R.id.menu_copy)!!
        val menuCopyClick = contentView.findViewById<View>(R.id.menu_copy_click)!!
        val menuFavorite = contentView.findViewById<View>(R.id.menu_favorites)!!
        val tvTrans = contentView.findViewById<TextView>(R.id.tv_translation)!!
        contentView.findViewById<View>(R.id.menu_group)!!.let {
            it.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(targetText)) {
            menuCopyClick.setTag(R.id.id_translation_view_trans_result, targetText)
            menuCopy.visibility = View.VISIBLE
        }

        menuFavorite.let {
            it.visibility = View.VISIBLE
            it.isSelected = isFavorite
        }

        tvTrans.text = targetText
        // Also stores the shown text as a tag on the translation view itself.
        tvTrans.setTag(R.id.id_translation_view_trans_result, tvTrans.text)
        this.hideProgressBar(contentView)
    }

    /**
     * Clamps the source height down to general_source_min_height and raises the translation height
     * to at least 1.5 times that, e.g. 200 and 120 with a 100 clamp give 100 and 150, then adds
     * the fixed margins and icon heights.
     */
    fun calLayoutHeight(contentHeight: Int, translateHeight: Int): Int {

        val minContentHeight = min(contentHeight, dim(R.dimen.general_source_min_height))
        val minTranslateHeight = max(translateHeight, (minContentHeight * 1.5F).toInt())

        return dim(R.dimen.general_bottom_space_height) + dim(R.dimen.general_icon_height) +
                dim(R.dimen.general_icon_top_margin) + dim(R.dimen.general_source_top_margin) +
                dim(R.dimen.general_translation_top_margin) + minContentHeight +
                minTranslateHeight + dim(R.dimen.general_fix_height)
    }

    /**
     * getDimensionPixelOffset truncates the pixel size to an int.
     */
    fun dim(dimRes: Int): Int {
        return this.context.resources.getDimensionPixelOffset(dimRes)
    }

    /**
     * Measures wrapped text with StaticLayout at 2px extra line spacing and font padding included,
     * then adds general_fix_line_dp for each line after the first, e.g. three lines add it twice.
     */
    private fun calTextHeight(view: TextView, width: Int, text: String): Int {
        val paint: TextPaint = view.paint
        val alignment = Layout.Alignment.ALIGN_NORMAL
        val lineSpacingMultiplier = 1.0f
        val lineSpacingExtra = 2.0f
        val staticLayout = StaticLayout(text, paint, width, alignment, lineSpacingMultiplier, lineSpacingExtra, true)

        return staticLayout.height + (staticLayout.lineCount - 1) * dim(R.dimen.general_fix_line_dp)
    }

    /**
     * The width is the screen width minus twice the card margin, twice the translation margin and
     * a fixed adjustment; null text measures as 0.
     */
    fun calTextHeight(view: TextView, text: String?): Int {
        text?.let {
            val width = (getScreenWidth(context)
                    - (dim(R.dimen.general_bg_h_margin) * 2 + dim(R.dimen.general_translation_h_margin) * 2) - dim(R.dimen.general_txt_fix_dp)
                    )
            return calTextHeight(view, width, it)
        }
        return 0
    }



    /**
     * Local broadcast actions; this class sends the copy, favorite, expand and remove-view
     * actions.
     */
    companion object {

        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"
        const val ACTION_CLICK_TO_PAGE = "ACTION_CLICK_TO_PAGE"
        const val ACTION_REMOVE_VIEW = "ACTION_REMOVE_VIEW"
        const val ACTION_CLICK_EXPAND = "ACTION_CLICK_EXPAND"
    }
}
