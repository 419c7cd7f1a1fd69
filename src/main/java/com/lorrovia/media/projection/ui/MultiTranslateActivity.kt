/*
 * Shows the translation of a captured screen as labels laid over the spots where the source text
 * was, either over a screenshot (OCR mode) or over the live screen (accessibility mode). onCreate
 * reads the MultiViewItem list and spaces the rects apart with reformat. After the first layout
 * pass, initStartPointXY works out the window offsets, the background image and the keyboard area,
 * then parseNotes builds one label per item. A language overlay is shown once; picking new
 * languages re-runs translation through GlobalTranslateApi, and the results come back through
 * startTranslateDone into parseNotes. mItemsList, isShowed and mResultFloatHelper are shared by
 * these paths and are reset by finish and onDestroy.
 */
package com.lorrovia.media.projection.ui

import android.Manifest
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.service.AccessService
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseComposeActivity
import com.lorrovia.lib.base.utils.MyViewOutlineProvider
import com.lorrovia.overlay.GlobalTranslateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import unnamed.BitmapCrop
import unnamed.ContextUtils
import unnamed.DisplayUtils
import unnamed.LanguageSwitchOverlay
import unnamed.LauncherUtils
import unnamed.OrientationUtils
import unnamed.PaletteUtils
import unnamed.ScreenMetrics
import unnamed.TextSizeUnits
import unnamed.TextSizes
import unnamed.TranslateCallbacks
import unnamed.TranslateHelper
import unnamed.TranslateListener
import unnamed.ViewOutlineHelper
import unnamed.fullScreen

class MultiTranslateActivity : TranslateListener, BaseComposeActivity() {
    /**
     * Window origin offsets set by initStartPointXY. Item rects are in screen coordinates, so
     * createLayout subtracts these to get layout-relative margins. They are null before the first
     * layout pass and are read as 0.
     */
    private var mStartMarginSpace: Int? = null
    private var mTopMarginSpace: Int? = null
    /**
     * Written as a side effect of getLauncherIconHeight and read right after through
     * launcherIconBottomMarginOrZero inside createLayout, so it always holds the value computed
     * for the current item.
     */
    private var launcherIconBottomMargin: Int? = null
    /**
     * True when the capture kept the status bar (the extra "isCropStatusBar" is false). In that
     * case the window's top inset is subtracted from every item's top.
     */
    private var isNeedTopMargin = false
    /**
     * Picks the mode for the whole screen: accessibility hides the screenshot, centers text and
     * may use wallpaper backgrounds, while OCR mode uses the last translator bitmap.
     */
    private var isFromAccessibility = false

    /**
     * These lazy views resolve on first access. requireViewById throws when the id is missing, so
     * they must not be touched before setContentView in onCreate.
     */
    private val mResultGroupLayout: FrameLayout by lazy {
        ActivityCompat.requireViewById(this, R.id.result_layout)
    }

    private val mBottomBarGroupLayout: FrameLayout by lazy {
        ActivityCompat.requireViewById(this, R.id.bottom_bar_layout)
    }

    private val mProgressBar: ProgressBar by lazy {
        ActivityCompat.requireViewById(this, R.id.progress_bar)
    }

    private val mImage: ImageView by lazy {
        ActivityCompat.requireViewById(this, R.id.image_bg)
    }

    /**
     * Full screen size, used only to map label rects onto the wallpaper bitmap in
     * checkCropLauncherWallpaper.
     */
    private val screenWidth by lazy {
        DisplayUtils.getScreenWidth(this)
    }
    private val screenHeight by lazy {
        ScreenMetrics.getScreenHeight(this)
    }

    private val mPaddingLeft by lazy { dim(R.dimen.gt_item_txt_padding_left).toInt() }
    private val mPaddingRight by lazy { dim(R.dimen.gt_item_txt_padding_right).toInt() }

    /**
     * Taken from the default locale rather than the view's direction. It decides whether
     * createLayout positions labels with marginEnd or with marginStart.
     */
    private val isRtl by lazy {
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }
    /**
     * The list last drawn. parseNotes and onRestoreInstanceState write it; the text joins,
     * re-translation and state saving read it; finish and onDestroy set it to null.
     */
    internal var mItemsList: ArrayList<MultiViewItem>? = null
    /**
     * Width/height ratio of a launcher label whose text matched an installed app name, set by
     * initIconWhRation. When null, isLauncherAppIcon uses a default that depends on orientation.
     */
    private var iconWhRatio: Float? = null
    /**
     * Cache of launcher activity labels. It is filled only in accessibility mode when the items
     * come mostly from the launcher.
     */
    private var allAppNames: List<String>? = null
    internal var mResultFloatHelper: LanguageSwitchOverlay? = null
    /**
     * Makes sure the language overlay is shown only once per activity. showFloatLanguageView sets
     * it and show checks it again on the main thread.
     */
    internal var isShowed = false
    /**
     * Screen area below the visible window frame that is treated as the keyboard. createTextView
     * skips items lying wholly inside it. It is set only in OCR mode, by initStartPointXY.
     */
    private var keyboardRect: Rect? = null

    /**
     * Order matters here: the receiver is registered and the content set before any lazy view is
     * touched. A fresh start reads items from the intent, and a recreation reads them from the
     * saved bundle under "nodes".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullScreen()
        val isDark = ContextUtils.isDarkMode(this)
        ContextUtils.setStatusBarLight(this, !isDark, true)
        registerBroadcast()
        setContentView(R.layout.gt_activity_translate_result)
        needToast = savedInstanceState == null
        val nodes: ArrayList<MultiViewItem>? = if (savedInstanceState == null) {
            intent.getParcelableArrayListExtra("nodes")
        } else {
            savedInstanceState.getParcelableArrayList("nodes")
        }
        System.currentTimeMillis()
        // reformat changes the rects of these same item objects in place and returns the same
        // list, so itemList and nodes point to one list.
        val itemList = reformat(nodes)
        // The activity must finish when the orientation at capture time differs from the current
        // one, because the item rects no longer fit the screen. For example, a capture taken in
        // portrait (extra true) but shown in landscape gives true != false, so needFinish is true.
        val needFinish =
            intent.getBooleanExtra(
                "orientation_portrait",
                false
            ) != ContextUtils.isPortrait(this)
        // Returning here means the layout listener is never added, so parseNotes does not run.
        // finish still reports the done state to GlobalTranslateApi.
        if (needFinish) {
            reTranslateFailed()
            return
        }

        // On a fresh start the value is the inverse of "isCropStatusBar". After recreation the
        // saved flag wins, and the current value is the fallback.
        isNeedTopMargin = if (savedInstanceState == null) {
            !intent.getBooleanExtra("isCropStatusBar", false)
        } else {
            savedInstanceState.getBoolean(KEY_IS_NEED_TOP_MARGIN, isNeedTopMargin)
        }

        isFromAccessibility = if (savedInstanceState == null) {
            intent.getBooleanExtra("is_accessibility_from", isFromAccessibility)
        } else {
            savedInstanceState.getBoolean(KEY_IS_ACCESSIBILITY_FROM, isFromAccessibility)
        }

        // Positioning needs a laid-out window: initStartPointXY reads the visible frame and
        // parseNotes reads layout.width for RTL margins. The listener removes itself first, so it
        // runs only once.
        mResultGroupLayout.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mResultGroupLayout.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                // This must come before parseNotes, because it sets the margin offsets and
                // keyboardRect that createLayout and createTextView read.
                initStartPointXY()

                parseNotes(
                    mResultGroupLayout,
                    itemList
                )
            }
        })

        // Tapping empty space flips the visibility of every label, so the user can look at the
        // screen underneath.
        mResultGroupLayout.setOnClickListener { onClickResultLayout() }

    }

    /**
     * The receiver uses the in-process LocalBroadcastManager and is removed in onDestroy.
     */
    private fun registerBroadcast() {
        val localManager =
            LocalBroadcastManager.getInstance(applicationContext)
        localManager.registerReceiver(
            receiver,
            IntentFilter("com.talpa.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
        )
    }

    /**
     * Reads the dimension on the first call and caches it in the minTxtHeight field for later
     * calls.
     */
    private fun minTxtHeight(): Int {
        return minTxtHeight ?: dim(R.dimen.gt_item_min_height).toInt().apply { minTxtHeight = this }
    }

    /**
     * Each child is flipped on its own: visible ones become GONE and GONE ones become VISIBLE. If
     * all labels start visible, one tap hides them all.
     */
    private fun onClickResultLayout() {
        val length = mResultGroupLayout.childCount
        for (i in 0 until length) {
            val child = mResultGroupLayout.getChildAt(i)
            toggleVisible(child)
        }
    }

    private fun toggleVisible(child: View?) {
        if (child != null) {
            child.visibility =
                if (child.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    private var needToast = true

    /**
     * Shared by every label, so tapping a label has the same effect as tapping the background.
     */
    private val toggleClickListener = View.OnClickListener {
        onClickResultLayout()
    }

    private fun reTranslateFailed() {
        finish()
    }

    /**
     * overridePendingTransition(0, 0) turns off the exit animation. The overlay, list and isShowed
     * are cleared and GlobalTranslateApi is told translation is done. onDestroy repeats this
     * cleanup for paths that destroy the activity without finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        mResultFloatHelper?.dismiss()
        mResultFloatHelper = null
        mItemsList = null
        isShowed = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * The language overlay gets the first chance to consume back, for example to close its own
     * picker, before the activity closes.
     */
    override fun onBackPressed() {
        if (mResultFloatHelper?.handleBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Restores the same values onCreate already read from the bundle, and sets mItemsList
     * directly.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isNeedTopMargin = savedInstanceState.getBoolean(KEY_IS_NEED_TOP_MARGIN, isNeedTopMargin)
        isFromAccessibility =
            savedInstanceState.getBoolean(KEY_IS_ACCESSIBILITY_FROM, isFromAccessibility)
        val items = savedInstanceState.getParcelableArrayList<MultiViewItem>("nodes")
        mItemsList = items
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_NEED_TOP_MARGIN, isNeedTopMargin)
        outState.putBoolean(KEY_IS_ACCESSIBILITY_FROM, isFromAccessibility)
        // The list is saved only when present. Without it, the next onCreate gets null nodes and
        // reformat returns null.
        mItemsList?.let {
            outState.putParcelableArrayList("nodes", it)
        }
    }

    /**
     * The receiver is removed before the finish broadcast is sent to other in-process listeners.
     * After that, the same cleanup as finish runs.
     */
    override fun onDestroy() {
        unregisterBroadcast()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
            Intent(
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"
            )
        )
        super.onDestroy()
        mResultFloatHelper?.dismiss()
        mResultFloatHelper = null
        mItemsList = null
        isShowed = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * Stays 0 until getLauncherIconHeight has run for some item.
     */
    private val launcherIconBottomMarginOrZero: Int
        get() = launcherIconBottomMargin ?: 0


    /**
     * Joins item texts in list order with newlines; for example, ["Hi", "Bye"] gives "Hi\nBye". A
     * separator is added only once the builder is non-empty, so leading empty texts add no
     * newline.
     */
    private fun allSource(): String {
        val builder = StringBuilder()
        mItemsList?.let {
            it.forEach { item ->
                if (builder.isNotEmpty() == true) {
                    builder.append("\n")
                }
                builder.append(item.text)
            }
        }
        return builder.toString()
    }


    /**
     * Same joining as allSource, but over translations, so line i of both strings refers to the
     * same item.
     */
    private fun allTranslate(): String {
        val builder = StringBuilder()
        mItemsList?.let {
            it.forEach { item ->
                if (builder.isNotEmpty() == true) {
                    builder.append("\n")
                }
                builder.append(item.translation)
            }
        }
        return builder.toString()
    }

    /**
     * Null language codes fall back to the helper's source and target languages. The whole source
     * and translation are handed to the translator screen, and then this activity closes.
     */
    override fun explainInApp(
        context: Context,
        f: String?,
        t: String?
    ) {
        val f1 = f ?: TranslateHelper.sourceLanguageOrEnglish
        val t1 = t ?: TranslateHelper.targetLanguageOrEnglish
        Log.v("Alder", "toHiTranslate, f1:$f,t1:$t, from:$f1,to:$t1")
        Log.v("Alder", "allSource:${allSource()}")
        Log.v("Alder", "allTranslate:${allTranslate()}")
        ContextUtils.openInTranslator(this, allSource(), f1, t1, allTranslate())
        finish()
    }


    /**
     * A non-empty cached list is returned right away. Otherwise every launcher activity's label is
     * loaded. Any exception gives null, and the caller stores the result in allAppNames.
     */
    private fun getAllAppNames(): List<String>? {
        allAppNames?.let {
            if (it.isNotEmpty() == true) {
                return it
            }
        }
        try {
            val packageManager = applicationContext.packageManager
            val mainIntent =
                Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            // 查找所有可启动的activity
            val resolveInfos = packageManager.queryIntentActivities(mainIntent, 0)
            val appNames = mutableListOf<String>()
            var i = 0
            for (info in resolveInfos) {
                val name = info.loadLabel(packageManager).toString()
                Log.v("AppName", "$name:${i++}")
                appNames.add(name)
            }
            return appNames
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Decides whether most items belong to the foreground package, or to the default launcher when
     * AccessService has no foreground package. The share must be strictly above one half: 3 of 5
     * gives 0.6 (true), and 2 of 4 gives 0.5 (false). An empty or null list gives false.
     */
    private fun isFromLauncherApp(list: List<MultiViewItem>?): Boolean {
        list ?: return false
        val size = list.size
        if (size == 0) {
            return false
        }
        val aPkg = AccessService.foregroundPackage ?: LauncherUtils.getLauncherPackage(this)
        var count = 0
        for (item in list) {
            val pkg = item.pkg
            if (pkg != null && aPkg == pkg) {
                count++
            }
        }
        val ratio = count / size.toFloat()
        return ratio > 0.5
    }

    /**
     * Same package test as the list version, but for a single item. A null item package matches
     * only when both sides are null.
     */
    private fun isFromLauncherApp(item: MultiViewItem): Boolean {
        val aPkg = AccessService.foregroundPackage ?: LauncherUtils.getLauncherPackage(this)
        return item.pkg == aPkg
    }

    /**
     * Divides the shorter side by the longer, so the ratio never exceeds 1 and only the lower
     * bound 0.87 filters. For example, 90x100 gives 0.9 (true) and 80x100 gives 0.8 (false). A 0x0
     * rect gives NaN, which fails both comparisons.
     */
    private fun isRectangleCloseToSquare(rect: Rect): Boolean {
        val width = rect.width()
        val height = rect.height()
        val ratio = if (width > height) {
            height.toFloat() / width
        } else {
            width.toFloat() / height
        }
        return 0.87 <= ratio && ratio <= 1.12 // 是否接近CloseToSquare
    }

    private fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        drawable ?: return null
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Returns a drawable only when storage permission is granted and wallpaperInfo is null, which
     * is the case for a static image wallpaper rather than a live one.
     */
    private fun getWallpaper(context: Context): Drawable? {
        return if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val wallpaperManager = WallpaperManager.getInstance(context)
            var drawable: Drawable? = null
            if (wallpaperManager.wallpaperInfo == null) {
                drawable = wallpaperManager.drawable
            }

            drawable
        } else {
            null
        }
    }

    /**
     * Maps a screen-space label rect onto the wallpaper bitmap. A bitmap the same size as the
     * screen is cropped directly. A bitmap with nearly the screen's aspect ratio gives null.
     * Otherwise the rect is scaled in proportion, but only when the bitmap is both narrower and
     * shorter than the screen.
     */
    private fun checkCropLauncherWallpaper(
        bm: Bitmap,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ): Bitmap? {
        val bmWidth = bm.width
        val bmHeight = bm.height
        if (bmWidth == screenWidth && bmHeight == screenHeight) {
            return BitmapCrop.crop(bm, x, y, width, height, false)
        }
        // Same aspect ratio as the screen: no cropping
        if (abs(bmWidth.toFloat() / bmHeight.toFloat() - screenWidth.toFloat() / screenHeight) < 0.1f) {
            return null
        }
        // Position and size as fractions of the screen. With a 1080 px wide screen, x = 108 gives
        // left = 0.1, so on an 800 px wide bitmap the crop starts at 80.
        val left: Float = x.toFloat() / screenWidth
        val top: Float = y.toFloat() / screenHeight
        val widthRatio: Float = width.toFloat() / screenWidth
        val heightRatio: Float = height.toFloat() / screenHeight
        if (bmWidth < screenWidth) {
            val fixW = (left * bmWidth).toInt()
            val fixWidth = (widthRatio * bmWidth).toInt()
            if (bmHeight < screenHeight) {
                return BitmapCrop.crop(
                    bm,
                    fixW,
                    (top * bmHeight).toInt(),
                    fixWidth,
                    (heightRatio * bmHeight).toInt(),
                    false
                )
            }
        }
        return null
    }

    /**
     * Label bounds come from the item rect plus the margin passed in (parseNotes passes the same
     * value for both axes). Launcher items shrink by a fixed inset on each side. Launcher icons
     * keep only the text strip below the icon. The position is turned into window-relative
     * margins.
     */
    private fun createLayout(item: MultiViewItem, mCenterWidth: Int, mCenterHeight: Int):
            FrameLayout.LayoutParams {
        val isLauncher = isFromLauncherApp(item)
        val isLauncherIcon = isLauncherAppIcon(item)

        var width = item.rect.width() + mCenterWidth
        var height = item.rect.height() + mCenterHeight
        var startDeltaPadding = 0
        var topDeltaPadding = 0

        // Both insets are 0 outside the launcher. For launcher items the label moves in by the
        // inset and is 2x the inset smaller, so it stays centered on the original rect.
        val fixStartWidth =
            if (isLauncher) dim(
                R.dimen.gt_launcher_fix_start_width
            ).toInt() else 0
        val fixStartHeight =
            if (isLauncher) dim(
                R.dimen.gt_launcher_fix_start_height
            ).toInt() else 0

        startDeltaPadding += fixStartWidth
        topDeltaPadding += fixStartHeight

        if (isLauncher) {
            width -= fixStartWidth * 2
            height -= fixStartHeight * 2
        }
        // Example: height 250, icon height 150 and bottom margin 20 give textTop 100 and
        // textHeight 80; the label is pushed down by 150 and is 80 tall. If textHeight drops below
        // minTxtHeight, the strip is forced to minTxtHeight at the bottom.
        if (isLauncherIcon) {
            // The text sits below the launcher icon
            var textTop = height - getLauncherIconHeight(height)
            var textHeight = textTop - launcherIconBottomMarginOrZero
            if (textHeight < minTxtHeight()) {
                textTop = height - minTxtHeight()
                textHeight = minTxtHeight()
            }
            // This replaces the launcher top inset added above rather than adding to it.
            topDeltaPadding = height - textTop
            height = textHeight
        }

        val params = FrameLayout.LayoutParams(width, height)

        // In RTL, marginEnd is chosen so the label's left edge lands where the LTR marginStart
        // would put it. For example, with layout width 1080, label width 200 and left 100,
        // marginEnd is 780. Both paths shift the label 1 dp left.
        if (isRtl) {
            params.marginEnd = mResultGroupLayout.width - width -
                (item.rect.left - (this.mStartMarginSpace ?: 0) - dp2px(1) + startDeltaPadding)
        } else {
            params.marginStart =
                item.rect.left - (this.mStartMarginSpace ?: 0) - dp2px(1) + startDeltaPadding
        }
        // The top offset is 0 unless isNeedTopMargin, so in that case the screen top is used
        // directly.
        params.topMargin = item.rect.top - (this.mTopMarginSpace ?: 0) + topDeltaPadding
        params.gravity = if (isRtl) Gravity.END or Gravity.TOP else Gravity.START or Gravity.TOP
        return params
    }

    private var minTxtHeight: Int? = null

    private fun px2dp(pxValue: Int): Float {
        // dp = px / density + 0.5f
        return pxValue / resources.displayMetrics.density + 0.5f
    }

    /**
     * Uses the system display metrics rather than the activity's resources, and truncates. For
     * example, 5 dp at density 2.75 gives 13.75, which becomes 13.
     */
    private fun dp2px(dpValue: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue.toFloat(),
            Resources.getSystem().displayMetrics
        ).toInt()
    }

    /**
     * Reserved height above a launcher label: half the spare space as margin, plus icon size, plus
     * the gap to the name. Example: item 300, min text 40, icon 150, gap 10 gives margin 50 and a
     * total of 210. If that does not fit, a smaller fixed total is tried. If even that fills the
     * item, 0 is returned, meaning no icon space.
     */
    private fun getLauncherIconHeight(itemHeight: Int): Int {
        var fixWH = dim(R.dimen.gt_launcher_logo_wh).toInt()
        val minHeight = minTxtHeight()
        val marginAppName = dim(R.dimen.gt_launcher_logo_margin_app_name).toInt()
        // Stored as the icon's bottom margin before any fallback below, so createLayout subtracts
        // it even when the fallback total is used.
        val maxMargin = max(0, (itemHeight - (minHeight + fixWH + marginAppName)) / 2)
        initLauncherIconVMargin(maxMargin)
        var totalFix = maxMargin + fixWH + marginAppName
        if (itemHeight <= totalFix) {
            totalFix = fixWH + dp2px(if (OrientationUtils.isLandscape(this)) 16 else 20)
            val pkg = LauncherUtils.getLauncherPackage(this)
            // For this one launcher package only, extra icon height is added and the fixed gap is
            // dropped.
            if ("com.transsion.itel.launcher" == pkg) {
                fixWH += dp2px(if (OrientationUtils.isLandscape(this)) 10 else 30)
                totalFix = fixWH
            }
        }
        return if (itemHeight <= totalFix) 0 else totalFix
    }

    private fun initLauncherIconVMargin(iMargin: Int) {
        launcherIconBottomMargin = iMargin
    }

    /**
     * Rebuilds every label from scratch: the progress bar is hidden, old children lose their
     * listeners and are removed, then each item gets a text view, bounds, a corner outline and an
     * optional wallpaper background. It is called after the first layout and again whenever a
     * translation finishes.
     */
    internal fun parseNotes(
        layout: FrameLayout?,
        listParam: ArrayList<MultiViewItem>?
    ) {
        layout ?: return
        if (mProgressBar.visibility != View.GONE) {
            mProgressBar.visibility = View.GONE
        }
        if (layout.childCount > 0) {
            val size = layout.childCount
            for (i in 0 until size) {
                layout.getChildAt(i).setOnClickListener(null)
            }
            layout.removeAllViews()
        }

        // 为了让用户有尽可能多的可点击范围
        val margin: Int = dim(if (isFromAccessibility) R.dimen.gt_item_access_extend_width_height else R.dimen.gt_item_ocr_extend_width_height).toInt()

        // The hit-area margin widens and heights each label so there is more to tap; it differs
        // between accessibility and OCR. minHeight is the threshold for the larger corner radius
        // below.
        val minHeight = dim(R.dimen.gt_launcher_item_min_height)

        // The screenshot bitmap is used only in OCR mode. In accessibility mode bm stays null, so
        // labels get plain theme backgrounds.
        var bm: Bitmap? = null
        if (!isFromAccessibility) {
            val api = GlobalTranslateApi.impl
            val translator = api?.translator
            bm = translator?.loadLastBitmap()
        }
        // Drops items lying wholly above or left of the screen, while partly visible ones stay.
        // Only the drawn list is filtered; mItemsList later keeps the unfiltered listParam.
        val list = listParam
            ?.filter {
                it.rect.right >= 0 && it.rect.bottom >= 0
            }
            ?.toCollection(ArrayList())
        val statusBarHeight = ScreenMetrics.getStatusBarHeight(this)

        // Start 处理从桌面到截屏的遮缓
        var wallpaper: Bitmap? = null
        // Wallpaper backgrounds are used only in accessibility mode, when most items come from the
        // launcher and the screen is in portrait. App names and the icon ratio are collected
        // first, because isLauncherAppIcon needs them in createLayout.
        if (isFromAccessibility) {
            val isFromLauncher = isFromLauncherApp(list)

            if (isFromLauncher) {
                allAppNames = getAllAppNames()
                initIconWhRation(list)
            }

            if (isFromLauncher) {
                if (!OrientationUtils.isLandscape(this)) {
                    wallpaper = drawableToBitmap(getWallpaper(this))
                }
            }
        }

        // Items that createTextView rejects (null, or inside the keyboard) get no view and no
        // layout params.
        list?.forEach { item ->
            createTextView(item, bm)?.let {
                val params = createLayout(item, margin, margin)

                // The value is taken from the corner dimensions and passed to
                // MyViewOutlineProvider: 8 for accessibility labels at least minHeight tall
                // without wallpaper, 4 for shorter ones, and 2 for OCR mode or when a wallpaper is
                // used.
                val elevation: Float =
                    if (isFromAccessibility && params.height >= minHeight && null == wallpaper) {
                        dim(R.dimen.gt_item_bg_corner_8)
                    } else if (isFromAccessibility && null == wallpaper) {
                        dim(R.dimen.gt_item_bg_corner_4)
                    } else {
                        dim(R.dimen.gt_item_bg_corner_2)
                    }

                ViewOutlineHelper.applyOutline(MyViewOutlineProvider(elevation), it)

                // Rebuilds the label's screen position from its margins. In RTL the left edge is
                // layout width minus width minus marginEnd. The status bar height is added because
                // the wallpaper covers the full screen.
                if (null != wallpaper) {
                    val wallpaperBm = checkCropLauncherWallpaper(
                        wallpaper,
                        if (this.isRtl) layout.width - params.width - params.marginEnd else params.marginStart,
                        params.topMargin + statusBarHeight,
                        params.width,
                        params.height
                    )
                    // When a wallpaper crop exists, it becomes the background. Elevation and
                    // shadow color are cleared and the text color is chosen from the crop's
                    // palette, so the label blends into the home screen.
                    if (null != wallpaperBm) {
                        it.background = BitmapDrawable(resources, wallpaperBm)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            it.outlineSpotShadowColor = Color.TRANSPARENT
                        }
                        val themeColor =
                            PaletteUtils.getTextColor(wallpaperBm, null)
                        if (it is TextView) {
                            it.elevation = 0f
                            it.setTextColor(themeColor)
                        }
                    }
                }
                layout.addView(
                    it, params
                )
            }
        }
        // The screenshot is recycled once every label has been built, since nothing later in this
        // method reads it.
        recycleBm(bm)
        // The unfiltered list is kept for saving and re-translation. The language overlay is then
        // requested; isShowed limits it to one display.
        mItemsList = listParam
        // 展示语言切换的界面
        lifecycleScope.launchWhenCreated { showFloatLanguageView() }
    }

    /**
     * Always returns false.
     */
    fun showOpenAdWhenStart(): Boolean {
        return false
    }

    /**
     * Returns null for a null item or one lying wholly inside keyboardRect; otherwise it returns a
     * padded, auto-sizing label with background and color chosen below.
     */
    private fun createTextView(item: MultiViewItem?, bm: Bitmap?): View? {
        if (null == item){
            return null
        }

        if (keyboardRect != null){
            if (isInKeyboard(item,keyboardRect!!)){
                return null
            }
        }
        val textView = AppCompatTextView(this)

        textView.setPadding(mPaddingLeft, 0, mPaddingRight, 0)

        textView.elevation = dim(
            R.dimen.gt_item_elevation
        )

        textView.setOnClickListener(toggleClickListener)

        // Text auto-sizes uniformly between 5 sp and 14 sp in 1 sp steps to fit the label bounds
        // set by createLayout.
        val sizeMin = TextSizes.value(TextSizeUnits.sp(5)).toInt()
        val sizeMax = TextSizes.value(TextSizeUnits.sp(14)).toInt()
        val step = TextSizes.value(TextSizeUnits.sp(1)).toInt()

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            textView,
            sizeMin,
            sizeMax,
            step,
            TypedValue.COMPLEX_UNIT_SP
        )

        // Accessibility labels are centered; OCR labels start-align and center vertically.
        textView.gravity = if (isFromAccessibility) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL

        // The error string is shown when the item is untranslated, or when it has source text but
        // an empty translation. An item with empty source text shows its translation as is.
        val txt: String? =
            if (item.isTranslated) {
                if (item.text.isNotEmpty()) {
                    if (item.translation.isNullOrEmpty()) {
                        textView.resources.getString(R.string.gt_text_translating_error)
                    } else {
                        item.translation
                    }
                } else {
                    item.translation
                }
            } else {
                textView.resources.getString(R.string.gt_text_translating_error)
            }

        textView.text = txt

        // Without a screenshot, the label uses theme colors. With one, the area under the item,
        // grown by 5 dp on each side, is cropped and colored. Left and top are clamped at 0, but
        // the width is not reduced: for a left of 3 with 15 px per 5 dp, the crop starts at 0 and
        // is still rect width + 30 wide.
        if (null == bm) {
            textView.setTextColor(ContextCompat.getColor(applicationContext, R.color.gt_txt_color))
            setBgWithoutBitmap(textView)
        } else {
            val bmItem = BitmapCrop.crop(
                bm,
                max(0, item.rect.left - dp2px(5)),
                max(0, item.rect.top - dp2px(5)),
                item.rect.width() + dp2px(10),
                item.rect.height() + dp2px(10),
                false
            )
            val themeColor = PaletteUtils.getTextColor(bmItem ?: bm, null)
            // The text color comes from the crop, or from the whole screenshot if cropping
            // returned null. A null filter result falls back to the plain background with that
            // color.
            val filterBm = BitmapCrop.filter(applicationContext, bmItem, false)

            if (null != filterBm) {
                textView.background = BitmapDrawable(textView.resources, filterBm)
                textView.setTextColor(themeColor)
            } else {
                textView.setTextColor(themeColor)
                setBgWithoutBitmap(textView)
            }
        }

        return textView

    }

    /**
     * True only when all four edges lie inside out, with bounds inclusive, so a rect straddling
     * the keyboard edge is kept.
     */
    private fun isInKeyboard(item: MultiViewItem, out: Rect): Boolean{
        val isContains =
            item.rect.left >= out.left && item.rect.left <= out.right && item.rect.top >= out.top &&
                    item.rect.top <= out.bottom && item.rect.right >= out.left && item.rect.right <= out.right &&
                    item.rect.bottom >= out.top && item.rect.bottom <= out.bottom
        Log.v("AlderTest", "in:${item.rect}, out:${out}, contains:$isContains, ${item.text}")
        return  isContains
    }

    /**
     * Each call gets a new GradientDrawable from the drawable getter, so labels never share a
     * background. Dark mode pairs a dark fill with a light shadow; light mode pairs a light fill
     * with a dark shadow at 0.26 alpha.
     */
    private fun setBgWithoutBitmap(textView: AppCompatTextView) {
        val drawable = this.drawable
        if (ContextUtils.isDarkMode(this)) {
            drawable.setColor(
                color(R.color.gt_general_bg_dark_color)
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textView.outlineSpotShadowColor =
                    color(R.color.gt_general_bg_color)
            }
        } else {
            drawable.setColor(color(R.color.gt_general_bg_color))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textView.outlineSpotShadowColor =
                    color(R.color.gt_general_bg_dark_color, 0.26f)
            }
        }
        textView.background = drawable
    }

    /**
     * An exit broadcast from another in-process component closes this screen.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.talpa.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" -> {
                    finish()
                }
            }
        }
    }

    private fun unregisterBroadcast() {
        val localManager =
            LocalBroadcastManager.getInstance(applicationContext)
        localManager.unregisterReceiver(receiver)
    }

    /**
     * getDimensionPixelOffset truncates to whole pixels before the value is widened to Float.
     */
    private fun dim(dimenId: Int): Float {
        return resources.getDimensionPixelOffset(dimenId).toFloat()
    }


    /**
     * Alpha is clamped to 0..1 and scaled to 0..255. The default 0.95 gives 242.25, which becomes
     * 242.
     */
    private fun color(colorId: Int, alpha: Float = 0.95f): Int {
        val color = ContextCompat.getColor(this, colorId)
        val adjustAlpha = min(1f, max(0f, alpha)) * 255
        return if (adjustAlpha in 0f..255f) {
            ColorUtils.setAlphaComponent(color, adjustAlpha.toInt())
        } else {
            colorId
        }
    }

    private val drawable: GradientDrawable
        get() {
            val mColorDrawable = GradientDrawable()
            mColorDrawable.shape = GradientDrawable.RECTANGLE
            return mColorDrawable
        }


    /**
     * Runs on the main thread. When needToast is true the given nodes are drawn directly.
     * Otherwise the current items are re-translated on IO into language t, which redraws them when
     * done.
     */
    internal fun startTranslateDone(
        needToast: Boolean,
        nodes: ArrayList<MultiViewItem>?,
        t: String?
    ) {
        lifecycleScope.launch(Dispatchers.Main) {
            if (needToast) {
                this@MultiTranslateActivity.needToast = true
                parseNotes(mResultGroupLayout, nodes)
                this@MultiTranslateActivity.needToast = false
            } else {
                withContext(Dispatchers.IO) {
                    getTextsTranslate(t)
                }
            }
        }
    }

    /**
     * Sends every current source text in list order as one batch and writes the results back by
     * index. Any failure (no list, no api, null result or size mismatch) finishes the activity.
     */
    internal suspend fun getTextsTranslate(
        t: String?
    ) {
        if (mItemsList == null) {
            reTranslateFailed()
        } else {
            val texts = ArrayList<String?>()
            mItemsList?.forEach {
                texts.add(it.text)
            }
            val api = GlobalTranslateApi.impl
            if (api == null) {
                reTranslateFailed()
                return
            }
            val transBatch = api.translateTexts(
                this.applicationContext,
                texts,
                t
            )
            if (transBatch != null && mItemsList?.size == transBatch.size) {
                // Index alignment relies on the batch size check above. For example, 3 items and 3
                // results map item i to result i, while 3 items and 2 results finish instead.
                for (i in 0 until mItemsList!!.size) {
                    mItemsList?.get(i)?.translation = transBatch[i]
                }

                // Redrawing touches views, so it is moved back to the main thread.
                val job = lifecycleScope.launch(Dispatchers.Main) {
                    this@MultiTranslateActivity.needToast = true
                    parseNotes(mResultGroupLayout, mItemsList)
                    this@MultiTranslateActivity.needToast = false
                }
                if (job == null) {
                    reTranslateFailed()
                }
            } else {
                reTranslateFailed()
            }
        }
    }

    /**
     * Shows the spinner on the main thread; parseNotes hides it again.
     */
    internal fun startTranslateLoading() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (mProgressBar.visibility != View.VISIBLE) {
                mProgressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Takes the window's visible frame. If its top-left is 0,0, the layout's global visible rect
     * is used instead. In OCR mode it also crops the screenshot to the frame's columns and a
     * content height, and records the area below the frame as the keyboard.
     */
    private fun initStartPointXY() {
        val r = Rect()
        mResultGroupLayout.getWindowVisibleDisplayFrame(r)
        if (r.top == 0 && r.left == 0) {
            mResultGroupLayout.getGlobalVisibleRect(r)
        }

        this.mStartMarginSpace = r.left
        // The left offset always applies, but the top offset only when the capture kept the status
        // bar.
        this.mTopMarginSpace = if (isNeedTopMargin) r.top else 0
        if (isFromAccessibility) {
            mImage.visibility = View.GONE
        } else {
            mImage.visibility = View.VISIBLE
            val api = GlobalTranslateApi.impl
            val translator = api?.translator
            val bm = translator?.loadLastBitmap()
            if (null != bm) {
                // 裁剪掉底部的键盘
                Log.i("AlderTest", "get bitmap:${bm.width}x${bm.height}")
                Log.i("AlderTest", "rect:${r}")

                val statusBarHeight = ScreenMetrics.getStatusBarHeight(this)
                val navigationBarHeight = ScreenMetrics.getNavigationBarHeight(this)
                val mScreenHeight = ScreenMetrics.getScreenHeight(this)
                // Content height is the screen minus status and navigation bars. For example, 2400
                // - 80 - 120 = 2200.
                val contentHeight = mScreenHeight - statusBarHeight - navigationBarHeight
                val bmHeight = if (contentHeight == mScreenHeight) {
                    contentHeight - navigationBarHeight
                } else {
                    contentHeight
                }
                // A keyboard is assumed only when the visible frame is more than 200 px shorter
                // than the content. With content 2200 and a frame height of 1300, the rect runs
                // from the frame bottom to 2200.
                val keyboard = if (isFromAccessibility || r.height() >= contentHeight || contentHeight - r.height() <= 200){
                    null
                }else{
                    Rect(r.left, r.bottom, r.right, contentHeight)
                }
                keyboardRect = keyboard
                Log.i("AlderTest", "keyboard:${keyboard}")
                Log.i(
                    "AlderTest", "NavigationBarHeight:${navigationBarHeight}, screenHeight:${mScreenHeight}, contentHeight:${contentHeight}, width:${r.width()}, height:${r.height()}, bmHeight:${bmHeight}"
                )
                // The screenshot is shown in the frame's columns from y = 0. If cropping returns
                // null, the uncropped bitmap is shown.
                val resultBm = BitmapCrop.crop(bm, r.left, 0, r.width(), bmHeight, false)
                Log.i("AlderTest", "bm is null:${resultBm == null}")
                if (null != resultBm) {
                    mImage.setImageBitmap(resultBm)
                } else {
                    mImage.setImageBitmap(bm)
                }
            }

        }
    }

    /**
     * Recycles only a live bitmap, and any exception is printed rather than thrown.
     */
    private fun recycleBm(bm: Bitmap?) {
        try {
            if (null != bm && !bm.isRecycled) {
                bm.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only for items from the launcher package that look like icon labels. The bullet
     * character is stripped from the text first. A known app name counts unless its rect is near
     * square. Other texts must have a width/height ratio within 0.05 of iconWhRatio or the
     * default, so with 0.85 in portrait an 85x100 rect (0.85) passes.
     */
    private fun isLauncherAppIcon(item: MultiViewItem): Boolean {
        if (!isFromLauncherApp(
                item
            )
        ) {
            return false
        }
        var text = item.text
        if (text.contains("●")) {
            text = text.replace("●", "").trim()
        }

        val ratio = (item.rect.width() * 1.0f) / (item.rect.height() * 1.0f)
        if (allAppNames?.contains(text) == true) {
            return !isRectangleCloseToSquare(item.rect)
        }

        val defaultValue = if (OrientationUtils.isLandscape(this)) 1.2f else 0.85f
        // 图标比例一般都接近1，可能会有一些小误差
        return ratio <= (iconWhRatio ?: defaultValue) + 0.05f && ratio >= (iconWhRatio
            ?: defaultValue) - 0.05f
    }

    /**
     * Takes the first item whose text exactly matches an app name, has a positive height and a
     * ratio other than 1, and stores that ratio. Items with a ratio of exactly 1 are passed over.
     * Unlike isLauncherAppIcon, the text is not stripped here.
     */
    private fun initIconWhRation(list: List<MultiViewItem>?) {
        list?.let {
            var isLauncherIconFound = false
            for (item in it) {
                val text = item.text
                if (allAppNames?.contains(text) == true) {
                    val height = item.rect.height().toFloat()
                    val width = item.rect.width().toFloat()
                    if (height > 0) {
                        val value = width / height
                        if (value != 1f) {
                            isLauncherIconFound = true
                            iconWhRatio = value
                        }
                    }

                    if (isLauncherIconFound) {
                        return
                    }
                }
            }
        }
    }


    /**
     * rect2 is the intersection of the other two. When they overlap with positive area, the pair
     * is on the same row if the overlap is taller than it is wide. Otherwise rect1 must not start
     * to the right of rect, and their vertical ranges must overlap.
     */
    private fun isSameRow(
        rect1: Rect,
        rect: Rect,
        rect2: Rect
    ): Boolean {
        val outWidth = rect2.width()
        val outHeight = rect2.height()
        return if (outWidth > 0 && outHeight > 0) {
            outHeight > outWidth
        } else {
            if (rect1.left > rect.left) {
                return false
            }
            return (rect1.top in rect.top..rect.bottom)
                    || rect.top in rect1.top until rect1.bottom
        }
    }

    /**
     * 是否在同一列
     */
    private fun isSameColum(
        rect1: Rect,
        rect: Rect,
        rect2: Rect
    ): Boolean {
        // When the rects overlap, the pair is in the same column if the overlap is wider than it
        // is tall. Otherwise rect1 must not be lower than rect, and one of rect1's horizontal
        // edges must fall within rect.
        val outWidth = rect2.width()
        val outHeight = rect2.height()
        return if (outWidth > 0 && outHeight > 0) {
            rect2.width() > rect2.height()
        } else {
            if (rect1.top > rect.top) {
                false
            } else (rect1.left in rect.left..rect.right
                    || rect1.right in (rect.left + 1)..rect.right)
        }
    }

    /**
     * 获取以下交集
     */
    private fun intersection(rect1: Rect, rect2: Rect): Rect {
        // Disjoint rects give the sentinel (-1, -1, -1, -1), which has zero width. Rects that only
        // touch give a zero-size rect. Both fail the positive-area check in the row and column
        // tests.
        val left = max(rect1.left, rect2.left)
        val top = max(rect1.top, rect2.top)
        val right = min(rect1.right, rect2.right)
        val bottom = min(rect1.bottom, rect2.bottom)
        return if (left <= right && top <= bottom) {
            Rect(left, top, right, bottom)
        } else {
            Rect(-1, -1, -1, -1)
        }
    }


    /**
     * Compares each item with every later one and pushes the later rect's left or top edge so the
     * gaps reach the minimum. Only left and top move, so pushed rects shrink rather than shift.
     * The rects are changed in place, and a rect already pushed is then used as the reference for
     * later items.
     */
    private fun reformat(list: ArrayList<MultiViewItem>?): ArrayList<MultiViewItem>? {
        if (null == list) return null
        val minDistanceY = dim(R.dimen.gt_min_margin_v).toInt()
        val minDistanceX = dim(R.dimen.gt_min_margin_h).toInt()

        var distanceY: Int
        var distanceX: Int
        var nextRect: Rect?
        var curRect: Rect?

        val total = list.size - 1
        // total is size - 1, so the last item is never a reference. An empty or single-item list
        // skips the loop.
        var i = 0
        while (i < total) {
            curRect = list[i].rect
            i++
            val s = list.size
            for (idx in i until s) {
                nextRect = list[idx].rect
                val intersection = intersection(curRect!!, nextRect)
                val sameRow = isSameRow(curRect, nextRect, intersection)
                // Outside the same row the gap is set to exactly the minimum, so no horizontal
                // push happens. Example: current right 100, next left 95 and a minimum of 8 give a
                // gap of -5, so left moves by 13 to 108.
                distanceX = if (sameRow) {
                    nextRect.left - curRect.right
                } else {
                    minDistanceX
                }

                val sameColum = isSameColum(
                    curRect,
                    nextRect,
                    intersection
                )
                // A vertical push applies only to stacked rects that are not already side by side.
                distanceY = if (!sameRow && sameColum) {
                    nextRect.top - curRect.bottom
                } else {
                    minDistanceY
                }
                // 布局的情况有左右，上下，如果下1234 上abcd   4在d下面，那么a左右是紧邻的，求出两者的上下左右之间的距离
                if (distanceX < minDistanceX) {
                    nextRect.left += minDistanceX - distanceX
                }

                if (distanceY < minDistanceY) {
                    nextRect.top += minDistanceY - distanceY
                }
            }
        }
        return list
    }

    /**
     * Does nothing when both codes equal the overlay's current ones. Otherwise it stores them,
     * updates both bars and re-runs translation on IO.
     */
    override fun onSelected(fromLanguageCode: String, toLanguageCode: String) {
        val isNeedTranslated = mResultFloatHelper?.getSrcLanguage() != fromLanguageCode || mResultFloatHelper?.getDstLanguage() != toLanguageCode
        if (!isNeedTranslated){
            return
        }

        GlobalTranslateApi.setLanguageTag(fromLanguageCode, toLanguageCode)
        updateBottomBar(toLanguageCode)
        updateBottomFromBar(fromLanguageCode)
        lifecycleScope.launch(Dispatchers.IO) {
            onSelectedImpl(toLanguageCode)
        }
    }

    /**
     * Changing the source re-runs the full translation through runTranslation rather than
     * re-translating the current list. The target falls back to "en" when the result arrives.
     */
    fun onSelectedFrom(fromLanguageCode: String) {
        val from = fromLanguageCode

        val to = GlobalTranslateApi.targetLanguage
        GlobalTranslateApi.setLanguageTag(from, to)
        updateBottomFromBar(from)

        lifecycleScope.launch(Dispatchers.IO) {
            val api = GlobalTranslateApi.impl
            if (api == null) {
                reTranslateFailed()
            } else {
                api.runTranslation(
                    this@MultiTranslateActivity,
                    object : TranslateCallbacks {
                        override fun onFinish() {
                            if (!this@MultiTranslateActivity.isFinishing) {
                                finish()
                            }
                        }

                        override fun onLoading() {
                            startTranslateLoading()
                        }

                        override fun onResult(
                            translateDone: Boolean,
                            nodes: ArrayList<MultiViewItem>?
                        ) {
                            startTranslateDone(
                                translateDone, nodes, GlobalTranslateApi.targetLanguage ?: "en"
                            )
                        }
                    })
            }
        }
    }

    /**
     * Changing only the target re-translates the current mItemsList, and the new target code is
     * passed on with the result.
     */
    fun onSelectedTo(toLanguageCode: String) {
        val from = GlobalTranslateApi.sourceLanguage
        val to = toLanguageCode
        GlobalTranslateApi.setLanguageTag(from, to)

        updateBottomBar(to)
        lifecycleScope.launch(Dispatchers.IO) {
            val api = GlobalTranslateApi.impl
            if (api == null) {
                reTranslateFailed()
            } else {
                api.runTranslationList(
                    this@MultiTranslateActivity,
                    mItemsList,
                    object : TranslateCallbacks {
                        override fun onFinish() {
                            if (!this@MultiTranslateActivity.isFinishing) {
                                finish()
                            }
                        }

                        override fun onLoading() {
                            startTranslateLoading()
                        }

                        override fun onResult(
                            translateDone: Boolean,
                            nodes: ArrayList<MultiViewItem>?
                        ) {
                            startTranslateDone(translateDone, nodes, to)
                        }
                    })
            }
        }
    }

    /**
     * OCR mode re-runs the full translation. Accessibility mode re-translates the current items,
     * showing the spinner first when there are items. In both modes a missing api finishes the
     * activity.
     */
    private suspend fun onSelectedImpl(t: String) {
        if (!isFromAccessibility) {
            val api = GlobalTranslateApi.impl
            if (api == null) {
                reTranslateFailed()
            } else {
                api.runTranslation(
                    this@MultiTranslateActivity,
                    object : TranslateCallbacks {
                        override fun onFinish() {
                            if (!this@MultiTranslateActivity.isFinishing) {
                                finish()
                            }
                        }

                        override fun onLoading() {
                            startTranslateLoading()
                        }

                        override fun onResult(
                            translateDone: Boolean,
                            nodes: ArrayList<MultiViewItem>?
                        ) {
                            startTranslateDone(
                                translateDone, nodes, GlobalTranslateApi
                                    .targetLanguage ?: "en"
                            )
                        }
                    }
                )
            }
        } else {
            if (mItemsList != null) {
                startTranslateLoading()
            }
            val api = GlobalTranslateApi.impl
            if (api == null) {
                reTranslateFailed()
            } else {
                api.runTranslationList(
                    this@MultiTranslateActivity, mItemsList, object : TranslateCallbacks {
                        override fun onFinish() {
                            if (!this@MultiTranslateActivity.isFinishing) {
                                finish()
                            }
                        }

                        override fun onLoading() {
                            startTranslateLoading()
                        }

                        override fun onResult(
                            translateDone: Boolean,
                            nodes: ArrayList<MultiViewItem>?
                        ) {
                            startTranslateDone(translateDone, nodes, t)
                        }
                    }
                )
            }
        }
    }

    private fun updateBottomFromBar(f: String) {
        mResultFloatHelper?.setSrcLanguage(f)
    }

    private fun updateBottomBar(new: String) {
        mResultFloatHelper?.setDstLanguage(new)
    }

    /**
     * The flag is checked and set on the IO thread before switching to the main thread, so
     * repeated parseNotes calls show the overlay only once.
     */
    private suspend fun showFloatLanguageView() {
        withContext(Dispatchers.IO) {
            Log.i("testAlder", "showFloatLanguageView, isShowed:${isShowed}")
            if (isShowed) {
                return@withContext
            }

            val from = TranslateHelper.sourceLanguageOrEnglish
            val to = TranslateHelper.targetLanguageOrEnglish
            Log.i("testAlder", "showFloatLanguageView, src:${from}, dst:${to}, isShowed:${isShowed}")
            isShowed = true
            show(from, to)
        }
    }

    /**
     * Runs on the main thread. The overlay is created lazily and anchored in the bottom bar
     * layout, with this activity as its language listener. Null codes fall back to the helper's
     * languages.
     */
    private suspend fun show(from: String?, to: String?) {
        withContext(Dispatchers.Main) {
            Log.i("testAlder", "show, src:${from}, dst:${to}, isShowed:${isShowed}")
            if (!isShowed) {
                return@withContext
            }

            if (mResultFloatHelper == null) {
                mResultFloatHelper = LanguageSwitchOverlay()
            }

            mResultFloatHelper?.show(
                this@MultiTranslateActivity,
                mBottomBarGroupLayout,
                from ?: TranslateHelper.sourceLanguageOrEnglish,
                to ?: TranslateHelper.targetLanguageOrEnglish,
                this@MultiTranslateActivity, true
            )
        }
    }
    /**
     * Bundle keys for the two flags; the item list is stored under the literal key "nodes".
     */
    companion object {
        private const val KEY_IS_NEED_TOP_MARGIN = "isNeedTopMargin"
        private const val KEY_IS_ACCESSIBILITY_FROM = "isAccessibilityFrom"
        private const val TAG = "MultiTranslateActivity"
    }

}
