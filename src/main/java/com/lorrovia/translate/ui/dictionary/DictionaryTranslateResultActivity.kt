/*
 * Shows one dictionary lookup: the word, its translation, synonyms, definitions grouped by part of
 * speech with examples, and optional wiki text, plus copy, speak, share, favorite, camera and
 * search actions. onCreate picks an entry mode: a result id extra asks the view model for that
 * record's favorite state, while plain extras save a new history entry from the given word,
 * translation and language tags. LiveData from the view model then drives the page: historyResult
 * fills it from a stored JSON response, collectStatus toggles the loading bar, collectResult the
 * star, and two validity streams the play buttons.
 */
package com.lorrovia.translate.ui.dictionary

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.ParcelableSpan
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.ui.dictionary.info.Definition
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider
import com.google.gson.Gson

import kotlinx.coroutines.launch

import java.util.Locale

import unnamed.AdManager
import unnamed.AdManagerProvider
import unnamed.AdPolicy
import unnamed.Analytics4
import unnamed.AnalyticsHelper
import unnamed.CameraIntents
import unnamed.ColorUtils
import unnamed.DictionaryResultBinding
import unnamed.DictionaryViewModel
import unnamed.DimensionUtils
import unnamed.DispatcherProvider
import unnamed.Logger3
import unnamed.OutlineUtils
import unnamed.ShareHelper
import unnamed.TranslatorKind
import unnamed.copyToClipboard
import unnamed.isDarkTheme
import unnamed.setTint

/**
 * The fields below are written by the entry path and again by the history observer, and the click
 * handlers read them when clicked, so each handler works on whatever the latest write left.
 */
internal class DictionaryTranslateResultActivity : BaseActivity() {
    /**
     * Every use goes through a safe call, so any call made while this is still null does nothing.
     */
    private var translateViewModel: DictionaryViewModel? = null
    /**
     * Set from the launch extras or from the history record; the camera action needs both tags
     * non-null.
     */
    private var sourceLanguageTag: String? = null
    private var targetLanguageTag: String? = null
    /**
     * The looked-up word; retry and favoritesAuto send it trimmed.
     */
    private var text: String? = null
    /**
     * Read by the share button when it is clicked, so it shares the latest record's translation;
     * null shares an empty string.
     */
    private var targetText: String? = null
    /**
     * Wiki text from the launch extras, shown only when the response itself carries no wiki
     * content.
     */
    private var wikiContent: String? = null
    private var logFromSource: String? = null
    /**
     * Inflated from netStub on the first network error and cached; it stays null until then, and
     * hideNetErrorUI tolerates that.
     */
    private var mNetLayout: View? = null
    private var mNetTip: TextView? = null
    private var mNetRetryBtn: TextView? = null
    /**
     * Must be set before initView runs, because initView and initVIewFunctionGroup read it once to
     * wire the source-text click and the function group.
     */
    private var showFunctionUI = false
    /**
     * When true, saveToHistory does not update the history record.
     */
    private var skipHistory = false
    /**
     * -1 means the page was opened from plain extras; the favorite button is shown only for any
     * other value.
     */
    private var id: Long = 0
    /**
     * Guards logQuitPage so the quit event is tracked at most once.
     */
    private var isLogQuit = false
    private var showInterstitialAd = true
    private var showNativeAd = true

    /**
     * Assigned first thing in onCreate; any access before that throws.
     */
    private lateinit var binding: DictionaryResultBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DictionaryResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        translateViewModel = ViewModelProvider(this)[DictionaryViewModel::class.java]
        // -1L is the default when the extra is absent, which selects the plain-extras path below.
        id = intent.getLongExtra(KEY_RESULT_ID, -1L)
        // The entry step runs before initView on purpose: both branches set showFunctionUI, which
        // initView reads.
        if (id != -1L) {
            initStart(id)
        } else {
            initParamData(intent)
        }
        // initView hides the favorite button and the word group; the history observer shows them
        // again once a record is rendered.
        initView()
        initObserver()
        Analytics4.track(this, "DC_enter_translate_detailPage")

        // Ads are set up only when AdPolicy reports the user is not ad-free.
        if (!AdPolicy.isAdFree()) {
            // 初始化广告
            initNativeAd()
        }
    }

    /**
     * Binds the ad manager to this activity and adds the ready ad view to adContainer, then shows
     * the container; a null ad view leaves the container as it was. The same unit key is released
     * in onDestroy.
     */
    private fun initNativeAd() {
        val adManager = AdManagerProvider.get(this)
        adManager.bind(this, "YOUR_NATIVE_AD_UNIT_ID")
        adManager.setListener("YOUR_NATIVE_AD_UNIT_ID", object : AdManager.AdListener {
            override fun onAdReady(adView: View?) {
                if (adView != null) {
                    binding.adContainer.addView(adView)
                    binding.adContainer.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Releases the ad key bound in initNativeAd and logs the quit event once.
     */
    override fun onDestroy() {
        super.onDestroy()
        val adManager = AdManagerProvider.get(this)
        adManager.release("YOUR_NATIVE_AD_UNIT_ID")

        logQuitPage()
    }

    /**
     * Reruns only the entry step for the new intent; initView and initObserver are not run again,
     * so click wiring and observers stay as set up in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        id = intent.getLongExtra(KEY_RESULT_ID, -1L)
        if (id != -1L) {
            initStart(id)
        } else {
            initParamData(intent)
        }
    }

    override fun isFitSystemWindow(): Boolean {
        return false
    }

    /**
     * The view model is set in onCreate before this runs, so the early return only guards the
     * nullable type.
     */
    private fun initObserver() {
        val viewModel = translateViewModel ?: return
        // A null value, or a null from getContentIfNotHandled, skips the update. true means
        // loading: the indicator spins and the mask is hidden; false keeps the indicator
        // INVISIBLE, holding its space, and shows the mask.
        viewModel.collectStatus.observe(this) { valid ->
            val loading = valid?.getContentIfNotHandled() ?: return@observe

            if (loading) {
                hideNetErrorUI()
                binding.loadingIndicator.isIndeterminate = true
                binding.loadingIndicator.visibility = View.VISIBLE
                binding.loadingMask.visibility = View.GONE
            } else {
                binding.loadingIndicator.isIndeterminate = false
                binding.loadingIndicator.visibility = View.INVISIBLE
                binding.loadingMask.visibility = View.VISIBLE
            }
        }
        // A non-null collect record shows the filled star, null the empty one.
        viewModel.collectResult.observe(this) { collect ->
            if (collect != null) {
                binding.toolbar.favoriteIcon.setImageResource(R.drawable.ic_dictionary_history_star)
            } else {
                binding.toolbar.favoriteIcon.setImageResource(R.drawable.ic_dictionary_result_unstar)
            }
        }
        // Main render path; a null record is ignored.
        viewModel.historyResult.observe(this) { history ->
            history ?: return@observe

            // The history record stores the whole dictionary response as JSON in targetText. Word,
            // translation and the language tags are restored from it, so later copy, share and
            // speech actions use these values.
            // A failed request stores no JSON: it then reads as a failure, not a crash.
            val data = Gson().fromJson(history.targetText, DictionaryData::class.java) ?: DictionaryData()
            // A failed answer has no word: keep the record's text, so retry can ask again.
            text = data.data?.word ?: history.sourceText
            targetText = data.data?.translated
            sourceLanguageTag = history.sourceLanguage
            targetLanguageTag = history.targetLanguage

            // 朗读按钮初始化
            binding.wordGroup.visibility = View.VISIBLE
            // The speech player is set up with the target tag only; the source play button passes
            // its own tag when speaking.
            translateViewModel?.initSpeechPlayer(applicationContext, null, targetLanguageTag)

            // The listener is set again on each record and reads targetText when clicked, not when
            // set.
            binding.toolbar.shareButton.setOnClickListener {
                ShareHelper.share(this@DictionaryTranslateResultActivity, targetText ?: "")
            }

            // 网络请求异常
            if (!data.success() || data.data?.translated.isNullOrEmpty()) {
                binding.targetTextView.text = ""

                hideFavoritesIcon()

                binding.targetCopyIcon.isEnabled = false
                binding.targetPlayIcon.isEnabled = false
                binding.targetCopyButton.isEnabled = false
                binding.targetPlayButton.isEnabled = false

                val colorGray =
                    ColorUtils.getColorWithAlpha(application, R.color.tab_dashboard_style_color, 0.2f)
                binding.targetPlayIcon.setTint(colorGray)
                binding.targetCopyIcon.setTint(colorGray)

                showNetErrorUI()
                return@observe
            }
            // Re-enable the controls and restore full alpha, since an earlier failed record, for
            // example before a retry, may have disabled and greyed them.
            binding.targetCopyIcon.isEnabled = true
            binding.targetPlayIcon.isEnabled = true
            binding.targetCopyButton.isEnabled = true
            binding.targetPlayButton.isEnabled = true

            val colorGray = ColorUtils.getColorWithAlpha(application, R.color.tab_dashboard_style_color, 1f)
            binding.targetPlayIcon.setTint(colorGray)
            binding.targetCopyIcon.setTint(colorGray)


            // 加载界面显示
            history.sourceLanguage?.also {
                // The label shows the language name in the device locale, e.g. tag "en" gives
                // "English" on an English device.
                binding.sourceLanguageLabel.text = Locale.forLanguageTag(it).displayLanguage
            } ?: return@observe
            history.targetLanguage?.also {
                binding.targetLanguageLabel.text = Locale.forLanguageTag(it).displayLanguage
            } ?: return@observe
            // The shown word comes from the response, while the field text may hold the record's
            // source text fallback.
            binding.sourceTextView.text = data.data?.word
            binding.targetTextView.text = data.data?.translated ?: ""

            // In this branch both lists are empty, so both inner checks resolve to GONE and the
            // whole example group is hidden.
            if (data.data?.definitions.isNullOrEmpty() && data.data?.synonyms.isNullOrEmpty()) {
                binding.egGroup.visibility = View.GONE
                binding.egDefinitionsLayout.visibility =
                    if (data.data?.definitions.isNullOrEmpty()) View.GONE else View.VISIBLE
                binding.egGroupSynonyms.visibility =
                    if (data.data?.synonyms.isNullOrEmpty()) View.GONE else View.VISIBLE
            } else {
                // At least one list has entries; each setter below hides its own part when its
                // list is null or empty.
                binding.egGroup.visibility = View.VISIBLE
                // synonyms
                setSynonymsWords(data)
                // definitions
                setSynonymsDefinitionsSafe(data)
                // The learning action is logged on the background dispatcher, and only for records
                // that have synonyms or definitions.
                lifecycleScope.launch(DispatcherProvider.background()) {
                    logStartLearnAction(this@DictionaryTranslateResultActivity)
                }
            }

            // content
            if (!data.data?.wiki?.content.isNullOrEmpty() || !wikiContent.isNullOrEmpty()) {
                if (!data.data?.wiki?.content.isNullOrEmpty()) {
                    DimensionUtils.getDimension(
                        binding.wikiCard.resources,
                        R.dimen.tab_corner_radius_12,
                    ).also {
                        // The rounded outline is applied only on this branch; the extras fallback
                        // below shows the text without re-applying it.
                        OutlineUtils.applyOutline(MyViewOutlineProvider(it), binding.wikiCard)
                    }
                    binding.wikiLayout.visibility = View.VISIBLE
                    binding.wikiText.text = data.data?.wiki?.content
                } else {
                    binding.wikiLayout.visibility = View.VISIBLE
                    binding.wikiText.text = wikiContent
                }
            } else {
                binding.wikiLayout.visibility = View.GONE
            }

            // Only records opened by id get a favorite button, because toggleCollect needs a real
            // record id.
            if (id == -1L) {
                hideFavoritesIcon()
            } else {
                showFavoritesIcon()
            }
        }
        // Each event shows or hides both the source play icon and its button together; a null or
        // already-handled event changes nothing.
        viewModel.sourceValidity.observe(this) { valid ->
            val isEnable = valid?.getContentIfNotHandled() ?: return@observe
            if (isEnable) {
                binding.sourcePlayIcon.visibility = View.VISIBLE
                binding.sourcePlayButton.visibility = View.VISIBLE
            } else {
                binding.sourcePlayIcon.visibility = View.GONE
                binding.sourcePlayButton.visibility = View.GONE
            }
        }
        // Same as the source side, for the target play icon and button.
        viewModel.targetValidity.observe(this) { valid ->
            val isEnable = valid?.getContentIfNotHandled() ?: return@observe
            if (isEnable) {
                binding.targetPlayIcon.visibility = View.VISIBLE
                binding.targetPlayButton.visibility = View.VISIBLE
            } else {
                binding.targetPlayIcon.visibility = View.GONE
                binding.targetPlayButton.visibility = View.GONE
            }
        }
    }

    /**
     * A null intent keeps the previous field values, but the history save below still runs with
     * them. The saved text is trimmed; the translation and tags are passed as they are.
     */
    private fun initParamData(mIntent: Intent?) {
        if (mIntent != null) {
            text = mIntent.getStringExtra(KEY_TEXT)
            targetText = mIntent.getStringExtra(KEY_TARGET_TEXT)
            sourceLanguageTag = mIntent.getStringExtra(KEY_SOURCE_LANGUAGE_TAG)
            targetLanguageTag = mIntent.getStringExtra(KEY_TARGET_LANGUAGE_TAG)
            logFromSource = mIntent.getStringExtra(KEY_LOG_FROM_SOURCE)
            showFunctionUI = mIntent.getBooleanExtra(KEY_FUNCTION_SHOW, false)
            skipHistory = mIntent.getBooleanExtra(KEY_SKIP_HISTORY, false)
            wikiContent = mIntent.getStringExtra(KEY_WIKI_CONTENT)
        }
        translateViewModel?.saveTranslatedHistory(
            this@DictionaryTranslateResultActivity,
            text?.trim(), targetText,
            sourceLanguageTag, targetLanguageTag,
            fromTag = "module_dictionary",
        )
    }

    /**
     * Asks the view model for the favorite state of the record id. showFunctionUI is read from the
     * activity's intent property, not from a parameter.
     */
    private fun initStart(collectId: Long) {
        //初始化并尝试获取收藏数据
        translateViewModel?.refreshCollectStatus(collectId)
        showFunctionUI = intent.getBooleanExtra(KEY_FUNCTION_SHOW, false)
    }

    private fun initView() {
        binding.toolbar.toolbarContainer.visibility = View.VISIBLE
        binding.toolbar.shareIcon.setImageResource(R.drawable.ic_dictionary_share)
        binding.toolbar.backButton.setOnClickListener { v: View? -> finish() }
        binding.toolbar.favoriteButton.setOnClickListener { v: View? -> onClickFavorites() }
        // The camera button is looked up by id with a safe call, so a layout without it simply has
        // no camera action.
        binding.root.findViewById<View>(R.id.camera_button)?.setOnClickListener { onClickToCamera() }
        // Hidden until the history observer renders a record opened by id.
        hideFavoritesIcon()
        // Evaluated once here: tapping the source word returns to the search page only when the
        // function UI was requested at launch.
        if (showFunctionUI) {
            binding.sourceTextView.setOnClickListener { v: View -> onClickSourceText(v) }
        }
        // 朗读按钮初始化
        binding.wordGroup.visibility = View.GONE
        // 控件初始化
        binding.targetPlayIcon.visibility = View.GONE
        // Full-strength tint; the failure path later drops it to 20% alpha and the success path
        // restores it.
        val color =
            ColorUtils.getColor(application, R.color.tab_dashboard_style_color)
        binding.targetPlayIcon.setTint(color)
        binding.targetCopyIcon.setTint(color)

        DimensionUtils.getDimension(resources, R.dimen.tab_corner_radius_12).also { radius ->
            binding.loadingIndicator.apply {
                // The loading bar and mask use one sixth of the card radius, e.g. 12 gives 2.
                // Track is 30% and indicator 80% of the same blue, and the bar starts GONE until
                // the first loading event.
                val radius0 = radius / 6
                OutlineUtils.applyOutline(MyViewOutlineProvider(radius0), this)
                setBackgroundColor(
                    ColorUtils.getColorWithAlpha(
                        application, R.color.color_0165FE, 0.3f
                    )
                )
                setIndicatorColor(
                    ColorUtils.getColorWithAlpha(
                        application, R.color.color_0165FE, 0.8f
                    )
                )
                visibility = View.GONE
            }
            binding.loadingMask.apply {
                val radius0 = radius / 6
                OutlineUtils.applyOutline(MyViewOutlineProvider(radius0), this)
                setBackgroundColor(
                    ColorUtils.getColorWithAlpha(
                        application, R.color.color_0165FE, 0.3f
                    )
                )
            }
        }
        binding.sourcePlayButton.setOnClickListener { onClickPlaySource() }
        binding.sourceCopyButton.setOnClickListener { onClickCopySource() }
        binding.targetPlayButton.setOnClickListener { onClickPlayTarget() }
        binding.targetCopyButton.setOnClickListener { onClickCopyTarget() }

        // Cards share the full corner radius; the translation card gets a 10% alpha tint. The
        // definitions card stays GONE until definitions are rendered.
        DimensionUtils.getDimension(resources, R.dimen.tab_corner_radius_12).also { radius ->
            binding.translationContainer.apply {
                setBackgroundColor(
                    ColorUtils.getColorWithAlpha(
                        context,
                        R.color.v2_tab_dashboard_language_txt_color,
                        0.1f
                    )
                )
                OutlineUtils.applyOutline(MyViewOutlineProvider(radius), this)
            }
            binding.egSynonymsLayout.apply {
                OutlineUtils.applyOutline(MyViewOutlineProvider(radius), this)
            }
            binding.egDefinitionsLayout.apply {
                OutlineUtils.applyOutline(MyViewOutlineProvider(radius), this)
                visibility = View.GONE
            }
            binding.functionGroup.apply {
                OutlineUtils.applyOutline(MyViewOutlineProvider(radius), this)
            }
        }
        // Runs after showFunctionUI is known, since it decides whether the function group is shown
        // at all.
        initVIewFunctionGroup()
    }

    /**
     * Without the function UI the group is hidden and gets no scroll or click handling.
     */
    private fun initVIewFunctionGroup() {
        if (!showFunctionUI) {
            binding.functionGroup.visibility = View.GONE
            return
        }
        // outlineSpotShadowColor exists only from API 28, so the white shadow in dark theme is
        // applied there only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isDarkTheme) {
            binding.functionGroup.outlineSpotShadowColor = Color.WHITE
        }
        binding.functionGroup.visibility = View.VISIBLE
        // The group is visible only while the scroll view is at the very top; any scroll away
        // hides it and returning to top shows it.
        binding.scrollView.setOnScrollChangeListener(
            View.OnScrollChangeListener { _, _, scrollY, _, _ ->
                binding.functionGroup.visibility = if (scrollY == 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            })
        // Returns RESULT_OK with no data to the caller and closes the page.
        binding.functionGroup.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Re-anchors constraints by visibility: with synonyms visible, the translation container's top
     * attaches to the bottom of target_text; otherwise the definitions layout's top attaches below
     * the synonyms layout.
     */
    private fun updateNativeLayout() {
        val layoutTranslate = binding.translationContainer.layoutParams as ConstraintLayout.LayoutParams
        val layoutPartOfSpeechInfo = binding.egDefinitionsLayout.layoutParams as ConstraintLayout.LayoutParams
        Logger3.log(tag(), "updateNativeLayout, egSynonymsLayout:${binding.egSynonymsLayout.visibility == View.VISIBLE}")
        Logger3.log(tag(), "updateNativeLayout, mNetLayout:${mNetLayout?.visibility == View.VISIBLE}")

        if (binding.egSynonymsLayout.visibility == View.VISIBLE) {
            layoutTranslate.topToBottom = R.id.target_text
        } else if (mNetLayout?.visibility == View.VISIBLE) {
            layoutPartOfSpeechInfo.topToBottom = R.id.eg_synonyms_layout
        } else {
            layoutPartOfSpeechInfo.topToBottom = R.id.eg_synonyms_layout
        }

        // Assigning the params back makes the views request a new layout with the changed
        // constraints.
        binding.translationContainer.layoutParams = layoutTranslate
        binding.egDefinitionsLayout.layoutParams = layoutPartOfSpeechInfo
    }

    private fun logQuitPage() {
        if (isLogQuit) return
        isLogQuit = true
        Analytics4.track(this, "DC_quit_translate_detailPage")
    }

    /**
     * Hides the retry panel and requests the word again as a dictionary lookup with the current
     * tags; for a failed record text holds the record's source text, so the same word is
     * requested.
     */
    private fun onClickRetry() {
        hideNetErrorUI()
        translateViewModel?.translateWithKind(
            this, text?.trim(),
            sourceLanguageTag, targetLanguageTag,
            TranslatorKind.Dictionary,
            "module_dictionary",
        )
    }

    /**
     * Toggles the favorite for the record id; the button is visible only for records opened by id.
     */
    private fun onClickFavorites() {
        translateViewModel?.toggleCollect(id)
    }

    /**
     * Sends the displayed word back to the caller as search input.
     */
    private fun onClickSourceText(view: View?) {
        onClickToInput(binding.sourceTextView.text.toString())
    }

    /**
     * Speaks the displayed word with the source tag on the background dispatcher; the analytics
     * event is logged after speakText returns.
     */
    private fun onClickPlaySource() {
        lifecycleScope.launch(DispatcherProvider.background()) {
            translateViewModel?.speakText(
                applicationContext,
                binding.sourceTextView.text.toString(),
                sourceLanguageTag
            )
            AnalyticsHelper.logEvent(
                this@DictionaryTranslateResultActivity,
                "source_play"
            )
        }
    }

    /**
     * The clipboard label is the current time in milliseconds as a string.
     */
    private fun onClickCopySource() {
        // The toast appears only when the copy reports success. The analytics event is logged
        // either way.
        // The label picks the Boolean-returning Context.copyToClipboard(label, text)
        if (applicationContext.copyToClipboard(
                label = System.currentTimeMillis().toString(),
                text = binding.sourceTextView.text.toString()
            )
        ) {
            Toast.makeText(
                applicationContext,
                R.string.copied_toast,
                Toast.LENGTH_LONG
            ).show()
        }
        lifecycleScope.launch(DispatcherProvider.background()) {
            AnalyticsHelper.logEvent(
                this@DictionaryTranslateResultActivity,
                "source_copy"
            )
        }
    }

    /**
     * Does nothing, not even analytics, unless both tags are set. They are mutable properties,
     * which Kotlin cannot smart-cast, so the later non-null assertions rely on these checks.
     */
    private fun onClickToCamera() {
        sourceLanguageTag ?: return
        targetLanguageTag ?: return
        lifecycleScope.launch(DispatcherProvider.background()) {
            Analytics4.track(
                this@DictionaryTranslateResultActivity,
                "DC_translate_detailPage_clickCamera"
            )
        }
        startActivity(
            CameraIntents.create(
                this,
                sourceLanguageTag!!,
                targetLanguageTag!!,
            )
        )
    }

    /**
     * Returns RESULT_OK with PAGE_TYPE 101 and, when given, the input text under KEY_INPUT_TXT.
     * showInterstitialAd is cleared before finishing.
     */
    private fun onClickToInput(inputTxt: String? = null) {
        lifecycleScope.launch(DispatcherProvider.background()) {
            Analytics4.track(
                this@DictionaryTranslateResultActivity,
                "DC_translate_detailPage_clickSearch"
            )
        }
        setResult(RESULT_OK, Intent().apply {
            putExtra("PAGE_TYPE", 101)
            if (inputTxt != null)
                putExtra("KEY_INPUT_TXT", inputTxt)
        })
        showInterstitialAd = false
        finish()
    }

    /**
     * Speaks the displayed translation with the target tag, then logs the event, both on the
     * background dispatcher.
     */
    private fun onClickPlayTarget() {
        lifecycleScope.launch(DispatcherProvider.background()) {
            translateViewModel?.speakText(
                applicationContext,
                binding.targetTextView.text.toString(),
                targetLanguageTag
            )
            AnalyticsHelper.logEvent(
                this@DictionaryTranslateResultActivity,
                "target_play"
            )
        }
    }

    /**
     * Same as copying the source side, but for the displayed translation, with the toast only on a
     * successful copy.
     */
    private fun onClickCopyTarget() {
        // The label picks the Boolean-returning Context.copyToClipboard(label, text)
        if (applicationContext.copyToClipboard(
                label = System.currentTimeMillis().toString(),
                text = binding.targetTextView.text.toString()
            )
        ) {
            Toast.makeText(
                applicationContext,
                R.string.copied_toast,
                Toast.LENGTH_LONG
            ).show()
        }
        lifecycleScope.launch(DispatcherProvider.background()) {
            AnalyticsHelper.logEvent(
                this@DictionaryTranslateResultActivity,
                "target_copy"
            )
        }
    }

    /**
     * Adds a favorite from the current word and the displayed translation, both trimmed; it does
     * nothing if the word or either tag is null.
     */
    private fun favoritesAuto() {
        val mText = text ?: return
        val mTargetText = binding.targetTextView.text.toString()
        val mSourceLanguageTag = sourceLanguageTag ?: return
        val mTargetLanguageTag = targetLanguageTag ?: return
        translateViewModel?.addCollect(
            applicationContext,
            mText.trim(),
            mTargetText.trim(),
            mSourceLanguageTag,
            mTargetLanguageTag
        )
    }

    /**
     * A no-op until the panel has been inflated once.
     */
    private fun hideNetErrorUI() {
        mNetLayout?.visibility = View.GONE
    }

    /**
     * The null check on mNetLayout keeps the stub from being inflated twice, since a ViewStub can
     * be inflated only once. The inflated panel gets rounded corners on its background and its
     * retry target, and the retry target calls onClickRetry.
     */
    private fun showNetErrorUI() {
        if (mNetLayout == null) {
            binding.netStub.inflate()?.also { view ->
                val radius = DimensionUtils.getDimension(
                    resources,
                    R.dimen.tab_corner_radius_12
                )
                mNetLayout = view.apply {
                    OutlineUtils.applyOutline(
                        MyViewOutlineProvider(radius),
                        view.findViewById<View>(R.id.net_bg)
                    )
                }
                mNetTip = view.findViewById(R.id.net_tip)
                mNetRetryBtn = view.findViewById(R.id.net_btn_retry)
                view.findViewById<View>(R.id.net_btn_retry_click).apply {
                    OutlineUtils.applyOutline(MyViewOutlineProvider(radius), this)
                }?.setOnClickListener { onClickRetry() }
            }
        }
        mNetLayout?.visibility = View.VISIBLE
    }

    /**
     * Updates the history record with the trimmed word and displayed translation, unless the page
     * was launched with skipHistory.
     */
    private fun saveToHistory() {
        if (!skipHistory) {
            translateViewModel?.updateHistory(
                applicationContext, text?.trim(),
                sourceLanguageTag, targetLanguageTag,
                binding.targetTextView.text.toString().trim()
            )
        }
    }

    /**
     * Joins the synonyms with "/" and colors each separator. Example: ["big", "large"] gives
     * "big/large"; index reaches 3 after "big", so the span covers 3..4, then index becomes 4 and
     * then 9. The offsets assume a one-character separator in the same order as the join. Null and
     * empty lists both clear the text and hide the group.
     */
    private fun setSynonymsWords(data: DictionaryData?) {
        if (data?.data?.synonyms == null) {
            binding.synonymsText.text = ""
            binding.egGroupSynonyms.visibility = View.GONE
            return
        }
        val synonyms: List<String> = data.data?.synonyms ?: return
        if (synonyms.isEmpty()) {
            binding.synonymsText.text = ""
            binding.egGroupSynonyms.visibility = View.GONE
            return
        }
        val synonymsTxt = StringBuilder()
        synonyms.forEach {
            if (synonymsTxt.isNotEmpty()) {
                synonymsTxt.append("/")
            }
            synonymsTxt.append(it)
        }
        val colorSegmentation =
            ColorUtils.getColor(applicationContext, R.color.tab_setting_language_pkg_color)
        SpannableString(synonymsTxt.toString()).apply {
            var index = 0
            synonyms.forEach {
                if (index > 0) {
                    val span = ForegroundColorSpan(colorSegmentation)
                    setSpan(span, index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    index++
                }
                val syn = it
                index += syn.length
            }
        }.also { binding.synonymsText.text = it }
        binding.egGroupSynonyms.visibility = View.VISIBLE
    }

    /**
     * Any exception from building the definitions is printed and swallowed, so the rest of the
     * history rendering, such as the wiki section and the favorite button, still runs.
     */
    private fun setSynonymsDefinitionsSafe(data: DictionaryData?) {
        try {
            setSynonymsDefinitions(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null, empty, or no entry with a part of speech: the definitions view is cleared and hidden.
     */
    private fun setSynonymsDefinitions(data: DictionaryData?) {
        if (data?.data?.definitions == null) {
            binding.egDefinitionsLayout.text = ""
            binding.egDefinitionsLayout.visibility = View.GONE
            return
        }
        val definitions = data.data?.definitions ?: return
        if (definitions.isEmpty()) {
            binding.egDefinitionsLayout.text = ""
            binding.egDefinitionsLayout.visibility = View.GONE
            return
        }
        // 过滤不需要的数据
        val definitionsMap = HashMap<String, ArrayList<Definition>>()
        definitions.forEach {
            val speechPart = it.speechPart ?: return@forEach
            if (speechPart.isEmpty()) return@forEach

            val list = definitionsMap[speechPart] ?: ArrayList()
            list.add(it)
            definitionsMap[speechPart] = list
        }
        if (definitionsMap.isEmpty()) {
            binding.egDefinitionsLayout.text = ""
            binding.egDefinitionsLayout.visibility = View.GONE
            return
        }
        // First pass builds the full text. Numbering restarts at 1 in each group, and each example
        // line reuses its definition's number.
        val definitionsTxt = StringBuilder()
        definitionsMap.forEach { (partOfSpeech, definitions0) ->
            if (definitionsTxt.isNotEmpty()) {
                definitionsTxt.append("\n")
            }
            definitionsTxt.append(partOfSpeech).append(". \n")
            var index = 1
            definitions0.forEach {
                definitionsTxt.append("\n").append(index).append(". ").append(it.source).append("\n")
                    .append(index).append(". ").append(it.target).append("\n")
                it.example?.forEach {
                    definitionsTxt.append("\n").append(index).append(". ").append(it.source)
                        .append("\n")
                        .append(index).append(". ").append(it.target).append("\n")
                }
                index++
            }
        }
        // SpannableString keeps its own copy of the characters, so the builder can be cleared and
        // reused below to measure span offsets.
        val definitionsSpa: Spannable = SpannableString(definitionsTxt)
        // SPAN
        definitionsTxt.clear()
        val blackColor = ColorUtils.getColor(applicationContext, R.color.black)
        val iconColor = ColorUtils.getColor(
            applicationContext, R.color.v2_tab_dashboard_language_txt_color
        )
        val definitionsColor = ColorUtils.getColor(applicationContext, R.color.color_575757)
        val linkColor = ColorUtils.getColor(
            applicationContext, R.color.tab_setting_language_pkg_color
        )
        val sizeType =
            resources.getDimensionPixelOffset(R.dimen.size_14)
        val sizeSource =
            resources.getDimensionPixelOffset(R.dimen.size_12)
        val fontTypeMedium =
            resources.getString(R.string.roboto_medium)
        val fontTypeNormal =
            resources.getString(R.string.roboto_normal)
        definitionsMap.forEach { (partOfSpeech, definitions0) ->
            if (definitionsTxt.isNotEmpty()) {
                definitionsTxt.append("\n")
            }
            // 词性
            var mark = definitionsTxt.length
            definitionsTxt.append(partOfSpeech).append(". ").append("\n")
            // The family-name TypefaceSpan works on all levels; the Typeface constructor exists
            // only from API 28, hence the guard before the bold span.
            definitionsSpa.span(TypefaceSpan(fontTypeMedium), mark, definitionsTxt)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                definitionsSpa.span(
                    TypefaceSpan(Typeface.DEFAULT_BOLD),
                    mark,
                    definitionsTxt
                )
            definitionsSpa.span(
                AbsoluteSizeSpan(sizeType),
                mark,
                definitionsTxt
            )
            definitionsSpa.span(
                ForegroundColorSpan(blackColor),
                mark,
                definitionsTxt
            )
            // Each definition is a colored "n. source" line followed by the target on its own
            // line.
            var index = 1
            definitions0.forEach {
                // 序号
                definitionsTxt.append("\n")
                mark = definitionsTxt.length
                definitionsTxt.append(index).append(". ").append(it.source).append("\n")
                definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    definitionsSpa.span(
                        TypefaceSpan(Typeface.DEFAULT),
                        mark,
                        definitionsTxt
                    )
                definitionsSpa.span(
                    AbsoluteSizeSpan(sizeSource),
                    mark,
                    definitionsTxt
                )
                definitionsSpa.span(
                    ForegroundColorSpan(iconColor),
                    mark,
                    definitionsTxt
                )
                // 序号
                mark = definitionsTxt.length
                definitionsTxt.append(index).append(". ")
                definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    definitionsSpa.span(
                        TypefaceSpan(Typeface.DEFAULT),
                        mark,
                        definitionsTxt
                    )
                definitionsSpa.span(
                    AbsoluteSizeSpan(sizeSource),
                    mark,
                    definitionsTxt
                )
                // The repeated number is drawn transparent, so it takes up space and the target
                // lines up under the text after the visible number.
                definitionsSpa.span(
                    ForegroundColorSpan(Color.TRANSPARENT),
                    mark,
                    definitionsTxt
                )
                // 解释
                mark = definitionsTxt.length
                definitionsTxt.append(it.target).append("\n")
                definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    definitionsSpa.span(
                        TypefaceSpan(Typeface.DEFAULT),
                        mark,
                        definitionsTxt
                    )
                definitionsSpa.span(
                    AbsoluteSizeSpan(sizeSource),
                    mark,
                    definitionsTxt
                )
                definitionsSpa.span(
                    ForegroundColorSpan(definitionsColor),
                    mark,
                    definitionsTxt
                )
                // Examples use the same layout: hidden number, then the example source and target,
                // both in the link color.
                it.example?.forEach { ex ->
                    // 序号
                    definitionsTxt.append("\n")
                    mark = definitionsTxt.length
                    definitionsTxt.append(index).append(". ")
                    definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        definitionsSpa.span(
                            TypefaceSpan(Typeface.DEFAULT),
                            mark,
                            definitionsTxt
                        )
                    definitionsSpa.span(
                        AbsoluteSizeSpan(sizeSource),
                        mark,
                        definitionsTxt
                    )
                    definitionsSpa.span(
                        ForegroundColorSpan(Color.TRANSPARENT),
                        mark,
                        definitionsTxt
                    )
                    // egS
                    mark = definitionsTxt.length
                    definitionsTxt.append(ex.source).append("\n")
                    definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        definitionsSpa.span(
                            TypefaceSpan(Typeface.DEFAULT),
                            mark,
                            definitionsTxt
                        )
                    definitionsSpa.span(
                        AbsoluteSizeSpan(sizeSource),
                        mark,
                        definitionsTxt
                    )
                    definitionsSpa.span(
                        ForegroundColorSpan(linkColor),
                        mark,
                        definitionsTxt
                    )
                    // 序号
                    mark = definitionsTxt.length
                    definitionsTxt.append(index).append(". ")
                    definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        definitionsSpa.span(
                            TypefaceSpan(Typeface.DEFAULT),
                            mark,
                            definitionsTxt
                        )
                    definitionsSpa.span(
                        AbsoluteSizeSpan(sizeSource),
                        mark,
                        definitionsTxt
                    )
                    definitionsSpa.span(
                        ForegroundColorSpan(Color.TRANSPARENT),
                        mark,
                        definitionsTxt
                    )
                    // egT
                    mark = definitionsTxt.length
                    definitionsTxt.append(ex.target).append("\n")
                    definitionsSpa.span(TypefaceSpan(fontTypeNormal), mark, definitionsTxt)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        definitionsSpa.span(
                            TypefaceSpan(Typeface.DEFAULT),
                            mark,
                            definitionsTxt
                        )
                    definitionsSpa.span(
                        AbsoluteSizeSpan(sizeSource),
                        mark,
                        definitionsTxt
                    )
                    definitionsSpa.span(
                        ForegroundColorSpan(linkColor),
                        mark,
                        definitionsTxt
                    )
                }
                index++
            }
        }
        // The finished spannable replaces any earlier definitions text.
        binding.egDefinitionsLayout.text = definitionsSpa
        binding.egDefinitionsLayout.visibility = View.VISIBLE
    }

    /**
     * The span runs from start to the builder's current length, so it must be called right after
     * appending the segment that began at start.
     */
    private fun Spannable.span(span: ParcelableSpan, start: Int, builder: StringBuilder) {
        setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Icon and button are toggled together so the tap area never shows without the star.
     */
    private fun showFavoritesIcon() {
        binding.toolbar.favoriteIcon.visibility = View.VISIBLE
        binding.toolbar.favoriteButton.visibility = View.VISIBLE
    }

    private fun hideFavoritesIcon() {
        binding.toolbar.favoriteIcon.visibility = View.GONE
        binding.toolbar.favoriteButton.visibility = View.GONE
    }

    companion object {
        /**
         * Its presence selects the by-id entry path; all other keys feed the plain-extras path.
         */
        private const val KEY_RESULT_ID = "key_result_id"
        private const val KEY_TEXT = "KEY_TEXT"
        private const val KEY_TARGET_TEXT = "KEY_TARGET_TEXT"
        private const val KEY_SOURCE_LANGUAGE_TAG = "KEY_SOURCE_LANGUAGE_TAG"
        private const val KEY_TARGET_LANGUAGE_TAG = "KEY_TARGET_LANGUAGE_TAG"
        private const val KEY_FUNCTION_SHOW = "KEY_FUNCTION_SHOW"
        private const val KEY_LOG_FROM_SOURCE = "KEY_LOG_FROM_SOURCE"
        private const val KEY_SKIP_HISTORY = "KEY_SKIP_HISTORY"
        private const val KEY_WIKI_CONTENT = "KEY_WIKI_CONTENT"
        const val INTERSTITIAL_TAG = "dictionary_result_interstitial"
        const val INTERSTITIAL_ENTER_TAG = "dictionary_result_interstitial_enter"
        const val INTERSTITIAL_FREQUENCY_CONTROL = "interstitial_frequency_control"
        const val FLAG_NATIVE_AD_CLOSE = 2
        const val FLAG_INTERSTITIAL_AD_CLOSE = 4

        /**
         * Builds the plain-extras launch, with no result id extra. targetText is added only when
         * non-null, while wikiContent is added even when null; viaInfo is stored under the
         * log-source key.
         */
        fun createIntent(
            context: Context,
            text: String,
            targetText: String? = null,
            sourceLanguageTag: String,
            targetLanguageTag: String,
            showFunctionUI: Boolean = true,
            viaInfo: String = "",
            wikiContent: String? = null,
            skipHistory: Boolean = false,
        ): Intent {
            return Intent(context, DictionaryTranslateResultActivity::class.java).apply {
                putExtra(KEY_TEXT, text)
                if (null != targetText) {
                    putExtra(KEY_TARGET_TEXT, targetText)
                }
                putExtra(KEY_SOURCE_LANGUAGE_TAG, sourceLanguageTag)
                putExtra(KEY_TARGET_LANGUAGE_TAG, targetLanguageTag)
                putExtra(KEY_FUNCTION_SHOW, showFunctionUI)
                putExtra(KEY_LOG_FROM_SOURCE, viaInfo)
                putExtra(KEY_SKIP_HISTORY, skipHistory)
                putExtra(KEY_WIKI_CONTENT, wikiContent)
            }
        }

        /**
         * The by-id page (see launchByResultId) as an intent. The record is loaded by id, so msg,
         * sourceText and isWordValue are not read by this page.
         */
        fun createIntent(
            context: Context,
            resultId: Long,
            msg: String? = null,
            sourceText: String? = null,
            isWordValue: Boolean = false,
        ): Intent {
            return Intent(context, DictionaryTranslateResultActivity::class.java).apply {
                putExtra(KEY_RESULT_ID, resultId)
                putExtra(KEY_FUNCTION_SHOW, true)
            }
        }

        /**
         * Starts the by-id page directly with the same two extras as createIntent(context,
         * resultId).
         */
        fun launchByResultId(
            context: Context, resultId: Long,
        ) {
            Intent(context, DictionaryTranslateResultActivity::class.java).apply {
                putExtra(KEY_RESULT_ID, resultId)
                putExtra(KEY_FUNCTION_SHOW, true)
                context.startActivity(this)
            }
        }
    }
}
