/*
 * Runs a compact translation screen with two modes: an input mode (text field, voice button, a dot
 * marking the source language) and a result mode (source and target text with play, copy and
 * enlarge buttons). onCreate reads text, languages and a module type from the intent, builds the
 * views, attaches the ViewModel observers, picks the starting mode and then seeds the languages,
 * which can start a translation at once. Typed text, speech results and passed text all go through
 * handleEnterAction. It picks the direction from the settings ViewModel's first-source flag, asks
 * the dictionary ViewModel to translate and switches to result mode. The translateResult observer
 * then fills the target text or shows a retry layout. translateSourceLanguageCode and
 * translateTargetLanguageCode hold the direction of the last request and are shared by playback,
 * retry and result handling.
 */
package com.lorrovia.translate.ui.float_

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.WelcomeActivity
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import com.lorrovia.translate.ui.dialog.PermissionDialog
import com.lorrovia.translate.ui.dictionary.info.DictionaryData
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider
import kotlinx.coroutines.launch
import unnamed.ActivityOverlayTranslateBinding
import unnamed.Analytics
import unnamed.ColorUtils
import unnamed.DictionaryViewModel
import unnamed.DispatcherProvider
import unnamed.Event
import unnamed.Logger
import unnamed.PermissionUtils
import unnamed.SettingsViewModel
import unnamed.SpeechViewModel
import unnamed.TranslatorKind
import unnamed.UsageRecorder
import unnamed.applyOutline
import unnamed.copyToClipboard
import unnamed.defaultSourceLanguageTag
import unnamed.defaultTargetLanguageTag
import unnamed.dimenOf
import unnamed.LanguageNames.getDisplayName as languageDisplayName
import unnamed.reportEvent
import unnamed.setTint as tint

class OverlayTranslateFlutterActivity : BaseActivity() {

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED. Results that are not RESULT_OK, such as a
     * cancelled sheet, are ignored.
     */
    private val languageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res: ActivityResult ->
        if (res.resultCode == RESULT_OK) dashboardViewModel?.onLanguageResult(this, res.data)
    }

    private lateinit var binding: ActivityOverlayTranslateBinding
    /**
     * These five fields are copied from the intent extras and stay null when an extra is absent.
     * showResultView(false) clears all of them except moduleType.
     */
    private var sourceText: String? = null
    private var targetText: String? = null
    internal var sourceLanguage: String? = null
    internal var targetLanguage: String? = null
    internal var moduleType: String? = null
    
    /**
     * The ViewModels are assigned in initObserver, so these are null until onCreate has passed
     * that step.
     */
    internal var dashboardViewModel: SettingsViewModel? = null
    internal var translateViewModel: DictionaryViewModel? = null
    private var vmSpeech: SpeechViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityOverlayTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The order matters. initInputDefaultLayout reads moduleType and sourceText set here, and
        // initData needs the ViewModels from initObserver. Because initInputDefaultLayout runs
        // before initData, any mode that calls showResultView(false) has already cleared the
        // passed text and languages, so initData seeds nothing for that mode.
        initInputParams(intent)
        
        initView()
        initObserver()
        initInputDefaultLayout()
        initData()
    }
    /**
     * Listening is stopped on every finish, so closing the screen or opening the enlarged result
     * also ends speech recognition.
     */
    override fun finish() {
        super.finish()
        vmSpeech?.stopListening(this)
    }

    /**
     * A null intent leaves every field null. The show event is still reported, with the type
     * defaulting to module_float_window.
     */
    private fun initInputParams(intent: Intent?) {
        intent?.let {
            sourceText = it.getStringExtra(KEY_SOURCE_TEXT)
            targetText = it.getStringExtra(KEY_TARGET_TEXT)
            sourceLanguage = it.getStringExtra(KEY_SOURCE_LANGUAGE)
            targetLanguage = it.getStringExtra(KEY_TARGET_LANGUAGE)
            moduleType = it.getStringExtra(KEY_MODULE_TYPE)
        }
        Logger.log(tag(), "initInputParams, sourceText:$sourceText")
        Logger.log(tag(), "initInputParams, targetText:$targetText")
        Logger.log(tag(), "initInputParams, sourceLanguage:$sourceLanguage")
        Logger.log(tag(), "initInputParams, targetLanguage:$targetLanguage")
        Logger.log(tag(), "initInputParams, moduleType:$moduleType")
        reportEvent(
            "FL_activity_show",
            mapOf("type" to (moduleType ?: "module_float_window")),
        )
    }

    /**
     * Both language observers write the result-row labels and overwrite the last-request codes
     * with first as source and second as target. After any language change, playback and retry
     * therefore use the first-to-second direction, even if the last translation went the other
     * way.
     */
    private fun initObserver() {
        dashboardViewModel = ViewModelProvider(this)[SettingsViewModel::class.java]
        
        val tvmOfTranslate = ViewModelProvider(this)[DictionaryViewModel::class.java]
        initObserverTranslate(tvmOfTranslate)
        translateViewModel = tvmOfTranslate
        
        vmSpeech = ViewModelProvider(this@OverlayTranslateFlutterActivity)[SpeechViewModel::class.java]
        vmSpeech?.speechText()?.observe(this@OverlayTranslateFlutterActivity, speechObserver)
        
        val vmHome = dashboardViewModel ?: return

        vmHome.firstLanguage().observe(this) { tag: String ->
            val languageDisplay = languageDisplayName(binding.firstTitleLanguageName.context.resources, tag)
            updateText(binding.firstTitleLanguageName, languageDisplay)
            updateText(binding.sourceLanguageName, languageDisplay)
            this@OverlayTranslateFlutterActivity.translateSourceLanguageCode = tag
        }

        vmHome.secondLanguage().observe(this) { tag: String ->
            val languageDisplay = languageDisplayName(binding.secondTitleLanguageName.context.resources, tag)
            updateText(binding.secondTitleLanguageName, languageDisplay)
            updateText(binding.targetLanguageName, languageDisplay)
            this@OverlayTranslateFlutterActivity.translateTargetLanguageCode = tag
        }
    }
    
    /**
     * Each Event is acted on only when getContentIfNotHandled returns a value. A loading start
     * hides any visible error layout before the progress bar turns indeterminate.
     */
    private fun initObserverTranslate(tvm: DictionaryViewModel) {
        tvm.loading().observe(this) { data: Event<Boolean>? ->
            data?.let {
                it.getContentIfNotHandled()?.let { loading ->
                    if (loading) {
                        hideNetErrorUI()
                        binding.progress.isIndeterminate = true
                    } else {
                        binding.progress.isIndeterminate = false
                    }
                }
            }
        }

        // translateDone is a suspend function because it may call the suspend title-tag getters,
        // so it runs in a lifecycleScope coroutine.
        tvm.translateResult().observe(this) { data: DictionaryData? ->
            lifecycleScope.launch { translateDone(data) }
        }

        tvm.sourcePlayable().observe(this) { data: Event<Boolean>? ->
            data?.let {
                it.getContentIfNotHandled()?.let { enabled ->
                    if (enabled) {
                        binding.sourcePlay.visibility = View.VISIBLE
                        binding.sourcePlayClick.visibility = View.VISIBLE
                    } else {
                        binding.sourcePlay.visibility = View.GONE
                        binding.sourcePlayClick.visibility = View.GONE
                    }
                }
            }
        }

        tvm.targetPlayable().observe(this) { data: Event<Boolean>? ->
            data?.let {
                it.getContentIfNotHandled()?.let { enabled ->
                    if (enabled) {
                        binding.targetPlay.visibility = View.VISIBLE
                        binding.targetPlayClick.visibility = View.VISIBLE
                    } else {
                        binding.targetPlay.visibility = View.GONE
                        binding.targetPlayClick.visibility = View.GONE
                    }
                }
            }
        }
    }
    
    /**
     * Falls back to the first and second title languages when no request direction has been stored
     * yet.
     */
    internal suspend fun translateDone(data: DictionaryData?) {
        val sourceLanguage = translateSourceLanguageCode ?: getSourceTitleLanguageTag()
        val targetLanguage = translateTargetLanguageCode ?: getTargetTitleLanguageTag()
        
        // This runs for both outcomes and uses translateSourceLanguageCode and
        // translateTargetLanguageCode, falling back to the first/second title languages.
        translateViewModel?.updateLanguages(applicationContext, sourceLanguage, targetLanguage)
        
        // Failure covers a null result, a null payload, a non-success status or an empty
        // translation. In every such case the target buttons are disabled and dimmed to 20 percent
        // alpha, and the retry layout is shown.
        if (data?.data == null || !data.success() || data.data?.translated.isNullOrEmpty()) {
            binding.targetText.text = ""
            binding.targetCopy.isEnabled = false
            binding.targetPlay.isEnabled = false
            binding.targetCopyClick.isEnabled = false
            binding.targetPlayClick.isEnabled = false
            ColorUtils.withAlpha(application, R.color.tab_dashboard_style_color, 0.2f).also {
                binding.targetPlay.tint(it)
                binding.targetCopy.tint(it)
            }
            showNetErrorUI()
        } else {
            // On success the target buttons go back to full alpha. The history entry uses the
            // trimmed texts now on screen, paired with the resolved language pair.
            binding.targetCopy.isEnabled = true
            binding.targetPlay.isEnabled = true
            binding.targetCopyClick.isEnabled = true
            binding.targetPlayClick.isEnabled = true
            ColorUtils.withAlpha(application, R.color.tab_dashboard_style_color, 1F).also {
                binding.targetPlay.tint(it)
                binding.targetCopy.tint(it)
            }
            binding.targetText.text = data?.data?.translated ?: ""
            translateViewModel?.saveHistory(
                applicationContext,
                binding.sourceText.text.toString().trim(),
                sourceLanguage, targetLanguage,
                binding.targetText.text.toString().trim())
        }
    }

    /**
     * Clipboard and overlay-text modes always open in result mode. Dictionary mode always opens
     * for input. Selected mode and unknown types open in result mode only when source text was
     * passed. Float-window mode opens for input and pre-fills the field.
     */
    private fun initInputDefaultLayout() {
        when (moduleType) {
            "module_clipboard" -> showResultView(true)
            "module_overlay_text_window" -> showResultView(true)
            "module_selected" -> if (sourceText.isNullOrEmpty()) { showResultView(false) } else { showResultView(true) }
            "module_float_window" -> {
                // showResultView(false) clears sourceText, so the passed text is kept first.
                val passedText = sourceText
                showResultView(false)
                passedText?.let { text -> 
                    if (text.isNotEmpty()) {
                        binding.inputEdit.setText(text)
                        // Puts the cursor after the pre-filled text so typing appends to it.
                        binding.inputEdit.setSelection(text.length)
                    }
                }
            }

            "module_dictionary" -> showResultView(false)
            else -> {
                if (sourceText.isNullOrEmpty()) { showResultView(false) } else { showResultView(true) }
            }
        }
    }

    /**
     * The passed texts are shown first. Only the three auto-submit modes then translate sourceText
     * straight away.
     */
    private fun initData() {
        sourceText?.let {
            binding.sourceText.setText(it)
        }
        targetText?.let {
            binding.targetText.setText(it)
        }
        
        if (moduleType == "module_clipboard" || moduleType == "module_selected" || moduleType == "module_overlay_text_window") {
            sourceText?.let { text ->
                lifecycleScope.launch(DispatcherProvider.background()) {
                    handleEnterAction(text)
                }
            }
        }

        dashboardViewModel?.let { vmHome ->
            lifecycleScope.launch {
                // A passed source language becomes the first language and is marked as the source
                // side, and a passed target becomes the second language. Both also become the
                // last-request codes.
                sourceLanguage?.let { language ->
                    vmHome.setFirstLanguage(language)
                    vmHome.setFirstSource(true)
                    this@OverlayTranslateFlutterActivity.translateSourceLanguageCode = language
                }
                targetLanguage?.let { language ->
                    vmHome.setSecondLanguage(language)
                    this@OverlayTranslateFlutterActivity.translateTargetLanguageCode = language
                }
                // When no source language is available, including after showResultView(false)
                // cleared it, onLanguageResult is called with null data.
                if (sourceLanguage.isNullOrEmpty()) { vmHome.onLanguageResult(this@OverlayTranslateFlutterActivity, null) }

                // Only when a ready-made translation was passed does this push the current
                // language pair to the dictionary ViewModel. No translation is requested for it.
                if (!targetText.isNullOrEmpty()) {
                    translateViewModel?.updateLanguages(applicationContext, dashboardViewModel?.firstLanguage()?.value,
                        dashboardViewModel?.secondLanguage()?.value)
                }
            }
        }
    }

    /**
     * All corner radii come from tab_corner_radius_4. With a radius of 4, the progress bars get 2
     * and the content card gets 8, while the round icon buttons use a circle outline with no
     * radius.
     */
    private fun initView() {
        val appCtx = resources
        val round4 = appCtx.dimenOf(R.dimen.tab_corner_radius_4)

        val outlineRound4 = MyViewOutlineProvider(round4)
        applyOutline(outlineRound4, binding.firstTitleLanguageClick)
        applyOutline(outlineRound4, binding.secondTitleLanguageClick)
        applyOutline(outlineRound4, binding.inputCard)

        val outlineRound2 = MyViewOutlineProvider(round4 / 2)
        applyOutline(outlineRound2, binding.progress)
        applyOutline(outlineRound2, binding.progressDone)

        val outlineRound8 = MyViewOutlineProvider(round4 * 2)
        applyOutline(outlineRound8, binding.contentCard)

        val outlineRoundDp5 = MyViewOutlineProvider(0F, MyViewOutlineProvider.CIRCLE)
        applyOutline(outlineRoundDp5, binding.inputVoice)

        binding.firstTitleLanguageClick.setOnClickListener {
            onClickFirstLanguage()
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "language_left"))
        }

        binding.secondTitleLanguageClick.setOnClickListener {
            onClickSecondLanguage()
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "language_right"))
        }

        applyOutline(outlineRoundDp5, binding.inputVoiceClick)
        binding.inputVoiceClick.setOnClickListener {
            onClickRecordVoice()
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "speech"))
        }

        // Tapping the shown source text goes back to input mode, which also clears the passed text
        // and languages.
        binding.sourceText.setOnClickListener { 
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "source_edit_click"))
            showResultView(false)
        }

        applyOutline(outlineRoundDp5, binding.closeClick)
        binding.closeClick.setOnClickListener {
            onBackPressed()
        }

        initInputEditText(binding.inputEdit)

        // Target icons use the style colour and source icons use the dark text colour.
        // translateDone later re-tints only the target play and copy icons, with alpha.
        val styleColor = ColorUtils.color(application, R.color.tab_dashboard_style_color)
        binding.targetPlay.tint(styleColor)
        binding.targetCopy.tint(styleColor)
        binding.targetEnlarge.tint(styleColor)

        val defaultTextColor = ColorUtils.color(application, R.color.color_222222)
        binding.sourcePlay.tint(defaultTextColor)
        binding.sourceCopy.tint(defaultTextColor)
        binding.sourceEnlarge.tint(defaultTextColor)

        binding.sourcePlayClick.setOnClickListener { 
            onClickPlaySource()
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "source_play"))
        }
        binding.sourceCopyClick.setOnClickListener { 
            onClickCopySource() 
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "source_copied"))
        }
        binding.sourceEnlargeClick.setOnClickListener { 
            onClickEnlargeSource() 
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "unfold_source"))
        }
        binding.targetPlayClick.setOnClickListener { 
            onClickPlayTarget() 
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "target_play"))
        }
        binding.targetCopyClick.setOnClickListener { 
            onClickCopyTarget() 
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "target_copied"))
        }
        binding.targetEnlargeClick.setOnClickListener { 
            onClickEnlargeTarget() 
            Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "unfold_target"))
        }


        applyOutline(outlineRoundDp5, binding.sourcePlayClick)
        applyOutline(outlineRoundDp5, binding.sourceCopyClick)
        applyOutline(outlineRoundDp5, binding.sourceEnlargeClick)
        applyOutline(outlineRoundDp5, binding.targetPlayClick)
        applyOutline(outlineRoundDp5, binding.targetCopyClick)
        applyOutline(outlineRoundDp5, binding.targetEnlargeClick)
    }

    /**
     * The text watcher does nothing. Only the IME Done action submits. Returning true consumes
     * that action, and returning false lets any other action keep its default handling.
     */
    private fun initInputEditText(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleEnterAction(editText.text.toString())
                true
            } else {
                false
            }
        }
    }

    /**
     * Retranslates whatever the source view shows, using the last-request direction. It always
     * passes TranslatorKind.Retry and module_overlay_text_window, whatever moduleType is.
     */
    private fun onClickRetry() {
        lifecycleScope.launch {
            translateViewModel?.retranslate(
                this@OverlayTranslateFlutterActivity,
                binding.sourceText.text.toString().trim(),
                translateSourceLanguageCode,
                translateTargetLanguageCode,
                TranslatorKind.Retry, "module_overlay_text_window"
            )
        }
    }

    /**
     * A null value shows as empty text.
     */
    private fun updateText(view: TextView, value: String?) {
        view.text = value.orEmpty()
    }
    

    /**
     * In input mode this makes the first language the source and always moves the dot. If the
     * first language is already the source, it stops there. Otherwise it flips the flag and, while
     * recording, restarts listening in the new direction. In result mode it opens SheetActivity
     * with the current second language, behind the doubleClick guard.
     */
    private fun onClickFirstLanguage() {
        if (isInputModel()) {
            showFirstLanguageCircleDot()
            lifecycleScope.launch {
                if (dashboardViewModel?.isFirstSource() == true) return@launch
                dashboardViewModel?.setFirstSource(true)
                if (isRecordAudioVoice()) onClickRecordVoiceImpl()
            }
        } else {
            val intent = SheetActivity.createIntent(this, 3, false, dashboardViewModel?.secondLanguage()?.value, false)
            doubleClick().perform {
                languageLauncher.launch(intent)
            }
        }
    }

    /**
     * Mirror of onClickFirstLanguage for the second language, using 4 and the current first
     * language when opening the sheet.
     */
    private fun onClickSecondLanguage() {
        if (isInputModel()) {
            showSecondLanguageCircleDot()
            lifecycleScope.launch {
                if (dashboardViewModel?.isFirstSource() == false) return@launch
                dashboardViewModel?.setFirstSource(false)
                if (isRecordAudioVoice()) onClickRecordVoiceImpl()
            }
        } else {
            val intent = SheetActivity.createIntent(this, 4, false, dashboardViewModel?.firstLanguage()?.value, false)
            doubleClick().perform {
                languageLauncher.launch(intent)
            }
        }
    }

    private fun onClickCopySource() { copyToClipboard(binding.sourceText.text.toString()) }
    private fun onClickCopyTarget() { copyToClipboard(binding.targetText.text.toString()) }

    //扩大源语言结果
    private fun onClickEnlargeSource() { onClickEnlargeTarget() }

    //扩大目标语言结果
    private fun onClickEnlargeTarget() {
        // Runs in a coroutine because the title-tag getters are suspend functions. The languages
        // sent are the first and second title tags, not the last-request direction. After a
        // reversed translation, the source text is therefore sent with the first language as its
        // source language.
        lifecycleScope.launch {
            val intent = Intent(this@OverlayTranslateFlutterActivity, WelcomeActivity::class.java).apply {
                data = Uri.parse("hitranslate://com.lorrovia.dictionary.translate/dictionary_result?")
                this@apply.putExtra(KEY_SOURCE_TEXT, binding.sourceText.text.toString())
                this@apply.putExtra(KEY_TARGET_TEXT, binding.targetText.text.toString())
                val sourceLanguage = getSourceTitleLanguageTag()
                val targetLanguage = getTargetTitleLanguageTag()
                this@apply.putExtra(KEY_SOURCE_LANGUAGE, sourceLanguage)
                this@apply.putExtra(KEY_TARGET_LANGUAGE, targetLanguage)
                this@apply.putExtra(KEY_LOG_FROM_SOURCE, true)
            }
            startActivity(intent)
            finish()
        }
    }

    /**
     * Uses the last-request codes, so before any translation or language update the language
     * passed is null.
     */
    private fun onClickPlaySource() {
        lifecycleScope.launch {
            val text = binding.sourceText.text.toString()
            val language = translateSourceLanguageCode
            translateViewModel?.speak(this@OverlayTranslateFlutterActivity, text, language)
        }
    }

    private fun onClickPlayTarget() {
        lifecycleScope.launch {
            val text = binding.targetText.text.toString()
            val language = translateTargetLanguageCode
            translateViewModel?.speak(this@OverlayTranslateFlutterActivity, text, language)
        }
    }

    /**
     * Set just before each permission request. The denial callback compares against it to tell an
     * immediate denial from one the user made in the prompt.
     */
    private var mRequestPermissionTime: Long = 0
    private fun onClickRecordVoice() {
        mRequestPermissionTime = SystemClock.elapsedRealtime()
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * The recording animation, and with it isRecordAudioVoice, is switched on before the language
     * checks. The listening direction follows the first-source flag: when true it listens with the
     * first then the second language, otherwise the order is reversed.
     */
    private fun onClickRecordVoiceImpl() {
        showRecordVoiceAnim()

        lifecycleScope.launch {
            val firstLanguageTag = dashboardViewModel?.firstLanguage()?.value ?: return@launch
            val secondLanguageTag = dashboardViewModel?.secondLanguage()?.value ?: return@launch
            val needReset = dashboardViewModel?.isFirstSource() ?: return@launch
            
            vmSpeech?.let { vm ->
                if (needReset) {
                    vm.startListening(this@OverlayTranslateFlutterActivity, firstLanguageTag, secondLanguageTag)
                } else {
                    vm.startListening(this@OverlayTranslateFlutterActivity, secondLanguageTag, firstLanguageTag)
                }
            }
        }
    }

    /**
     * Initialized with the field, before onCreate, so initObserver can attach it.
     */
    private val speechObserver = Observer { pair: Pair<String?, String?> -> onSpeechToText(pair) }
    /**
     * Null pairs and empty recognized text are ignored. Otherwise recording stops, and the
     * recognized language is passed as forceSourceLanguage so handleEnterAction can flip the
     * direction.
     */
    private fun onSpeechToText(pair: Pair<String?, String?>?) {
        if (pair == null) return
        val languageCode = pair.first
        val speechText = pair.second
        if (speechText.isNullOrEmpty()) return
        stopRecordVoice()
        val textToTranslate = speechText
        handleEnterAction(text = textToTranslate, forceSourceLanguage = languageCode)
    }

    private var mPermissionDialog: PermissionDialog? = null
    /**
     * Runs on return from the settings screen whatever its result code. It drops the dialog and
     * requests the permission again.
     */
    internal val detailSettingPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        mPermissionDialog?.dismiss()
        mPermissionDialog = null
        onClickRecordVoice()
    }

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Granted means recording starts at once.
        if (it) {
            onClickRecordVoiceImpl()
        } else {
            // 请求后 300ms 内即被拒绝时弹出权限提示
            if (SystemClock.elapsedRealtime() - mRequestPermissionTime <= 300
                && !PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
                // The permission name is inserted as a literal bracketed placeholder into the
                // reminder string.
                val text = getString(R.string.need_permission_reminder, "[RECORD_AUDIO]")

                val dialog = PermissionDialog(this, text)
                // Any earlier dialog is dismissed first, so at most one is referenced. It is made
                // non-cancelable so only its own buttons close it.
                mPermissionDialog?.dismiss()
                mPermissionDialog = dialog
                dialog.setCancelable(false)
                dialog.setPerClickListener(PermissionDialogCallback(dialog, this))
                dialog.show()
            }
        }
    }
    
    /**
     * For example, with first language en, second fr and the first-source flag true, the request
     * is en to fr. If speech reports fr, it matches the target, so the pair swaps to fr to en. A
     * forced language that matches neither side leaves the pair unchanged.
     */
    private fun handleEnterAction(text: String, forceSourceLanguage: String? = null) {
        Analytics.logEvent(this, "FL_activity_operate", mapOf("type" to "submit"))
        lifecycleScope.launch {
            val vmHome = dashboardViewModel ?: return@launch

            UsageRecorder.record(this@OverlayTranslateFlutterActivity)
            val reset = vmHome.isFirstSource()

            val firstLanguage = getSourceTitleLanguageTag()
            val secodLanguage = getTargetTitleLanguageTag()

            var sourceLanguage = if (reset) firstLanguage else secodLanguage
            var targetLanguage = if (reset) secodLanguage else firstLanguage

            if (forceSourceLanguage != null) {
                if (LanguageMatcher.isSameLanguage(forceSourceLanguage, targetLanguage)) {
                    val tmp = targetLanguage
                    targetLanguage = sourceLanguage
                    sourceLanguage = tmp
                }
            }

            // Stored before the request, so translateDone, playback and retry all see this
            // direction.
            translateSourceLanguageCode = sourceLanguage
            translateTargetLanguageCode = targetLanguage

            // The text is trimmed for the request but shown untrimmed below.
            translateViewModel?.translate(this@OverlayTranslateFlutterActivity,
                text.trim(), sourceLanguage, targetLanguage, moduleType ?: "module_float_window")

            stopRecordVoice()

            showResultView(true)

            binding.sourceText.setText(text)
            // Clears the previous translation so it is not shown while the new result loads.
            binding.targetText.text = ""
            // The result-row labels show the request direction, which can be second to first,
            // unlike the language observers that always label first to second.
            updateText(binding.sourceLanguageName,
                languageDisplayName(binding.sourceLanguageName.context.resources, sourceLanguage))
            updateText(binding.targetLanguageName,
                languageDisplayName(binding.targetLanguageName.context.resources, targetLanguage))

            translateViewModel?.updateLanguages(this@OverlayTranslateFlutterActivity, sourceLanguage, targetLanguage)
        }
    }

    /**
     * The mode has no separate flag. It is read from inputGroup visibility, which showResultView
     * toggles.
     */
    private fun isInputModel(): Boolean = binding.inputGroup.isVisible

    /**
     * When true, input is hidden and every result widget is shown. progressDone is hidden in both
     * modes.
     */
    private fun showResultView(it: Boolean) {
        binding.inputGroup.visibility = if (it) View.GONE else View.VISIBLE

        val visibility = if (it) View.VISIBLE else View.GONE

        binding.sourceLanguageName.visibility = visibility
        binding.sourceText.visibility = visibility
        binding.sourceCopy.visibility = visibility
        binding.sourcePlay.visibility = visibility

        binding.sourceEnlarge.visibility = visibility
        binding.sourceCopyClick.visibility = visibility
        binding.sourcePlayClick.visibility = visibility
        binding.sourceEnlargeClick.visibility = visibility

        binding.progress.visibility = visibility
        binding.progressDone.visibility = View.GONE

        binding.targetLanguageName.visibility = visibility
        binding.targetText.visibility = visibility
        binding.targetCopy.visibility = visibility
        binding.targetPlay.visibility = visibility

        binding.targetEnlarge.visibility = visibility
        binding.targetCopyClick.visibility = visibility
        binding.targetPlayClick.visibility = visibility
        binding.targetEnlargeClick.visibility = if (it) View.VISIBLE else View.GONE

        // Entering input mode hides the error layout and forgets the passed text and languages. It
        // marks the current source side with the dot, writes back the flag value it just read, and
        // focuses the field with the keyboard.
        if (!it) {
            hideNetErrorUI()

            sourceText = null
            targetText = null
            sourceLanguage = null
            targetLanguage = null

            lifecycleScope.launch {
                if (dashboardViewModel?.isFirstSource() == true) {
                    showFirstLanguageCircleDot()
                    lifecycleScope.launch {
                        dashboardViewModel?.setFirstSource(true)
                    }
                } else {
                    showSecondLanguageCircleDot()
                    lifecycleScope.launch {
                        dashboardViewModel?.setFirstSource(false)
                    }
                }
            }

            showKeyboard(binding.inputEdit)
        } else {
            // Result mode removes both dots and closes the keyboard.
            hideLanguageCircleDot()
            hideKeyboard(binding.inputEdit)
        }
    }
    
    /**
     * The start-side drawable marks the source language. Exactly one of the two titles carries it
     * after either show call.
     */
    private fun showFirstLanguageCircleDot() {
        binding.firstTitleLanguageName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dictionary_circle, 0, 0, 0)
        binding.secondTitleLanguageName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    private fun showSecondLanguageCircleDot() {
        binding.secondTitleLanguageName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dictionary_circle, 0, 0, 0)
        binding.firstTitleLanguageName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }
    
    private fun hideLanguageCircleDot() {
        binding.firstTitleLanguageName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        binding.secondTitleLanguageName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Does nothing if the input method service is unavailable.
     */
    private fun hideKeyboard(view: View) {
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
    
    /**
     * Focus is requested first because the soft input is shown for the focused view.
     */
    private fun showKeyboard(view: View) {
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        view.requestFocus()
        inputManager.showSoftInput(view, 0)
    }

    /**
     * A ViewStub can be inflated only once, so the null check on mNetLayout keeps later calls to
     * just toggling visibility.
     */
    private var mNetLayout: View? = null
    private var mNetTip: TextView? = null
    private var mNetRetryBtn: TextView? = null
    
    private fun showNetErrorUI() {
        if (mNetLayout == null) {
            binding.netErrorStub.inflate()?.let { rootView ->
                val radius = resources.dimenOf(R.dimen.tab_corner_radius_12)
                mNetLayout = rootView
                val bg = rootView.findViewById<View>(R.id.net_bg)
                applyOutline(MyViewOutlineProvider(radius), bg)

                val tip = rootView.findViewById<TextView>(R.id.net_tip)
                mNetTip = tip

                val btn = rootView.findViewById<TextView>(R.id.net_btn_retry)
                mNetRetryBtn = btn

                val btnClick = rootView.findViewById<View>(R.id.net_btn_retry_click)
                applyOutline(MyViewOutlineProvider(radius), btnClick)
                // The retry button retranslates with onClickRetry.
                btnClick?.setOnClickListener { onClickRetry() }
            }
        }
        mNetLayout?.visibility = View.VISIBLE
    }
    
    private fun hideNetErrorUI() {
        // INVISIBLE rather than GONE keeps the error layout's space in the layout.
        mNetLayout?.visibility = View.INVISIBLE
    }

    /**
     * Tracks whether the recording animation is showing. The language taps read it to decide
     * whether to restart listening in the new direction.
     */
    private var isRecordAudioVoice = false
    private fun isRecordAudioVoice() = isRecordAudioVoice

    private fun showRecordVoiceAnim() {
        binding.inputVoice.visibility = View.GONE
        binding.inputVoiceClick.visibility = View.GONE
        binding.inputVoiceLottie.visibility = View.VISIBLE
        binding.inputVoiceLottie.playAnimation()
        isRecordAudioVoice = true
    }

    private fun hideRecordVoiceAnim() {
        binding.inputVoice.visibility = View.VISIBLE
        binding.inputVoiceClick.visibility = View.VISIBLE
        binding.inputVoiceLottie.visibility = View.GONE
        binding.inputVoiceLottie.cancelAnimation()
        isRecordAudioVoice = false
    }

    /**
     * Resets the voice button and stops recognition. It is called after a speech result and after
     * every submit.
     */
    private fun stopRecordVoice() {
        hideRecordVoiceAnim()
        vmSpeech?.stopListening(this)
    }

    /**
     * Null until a submit, a language observer or initData sets them. Readers that need a value
     * fall back to the title tags.
     */
    private var translateSourceLanguageCode: String? = null // 源语言代码
    private var translateTargetLanguageCode: String? = null // 目标语言代码
    
    // 获取源语言标签
    internal suspend fun getSourceTitleLanguageTag(): String {
        val vmHome = this.dashboardViewModel
        val value = vmHome?.firstLanguage()?.value
        return value ?: this.defaultSourceLanguageTag()
    }

    // 获取目标语言标签
    internal suspend fun getTargetTitleLanguageTag(): String {
        // Same as the source getter, but with the second language and the default target tag.
        val vmHome = this.dashboardViewModel
        val value = vmHome?.secondLanguage()?.value
        return value ?: this.defaultTargetLanguageTag()
    }
    
    /**
     * These keys are read from the incoming intent and also written into the enlarge intent for
     * WelcomeActivity. KEY_LOG_FROM_SOURCE is only written here.
     */
    companion object {
        const val KEY_SOURCE_TEXT = "sourceText"
        const val KEY_TARGET_TEXT = "targetText"
        const val KEY_SOURCE_LANGUAGE = "sourceLanguage"
        const val KEY_TARGET_LANGUAGE = "targetLanguage"
        const val KEY_MODULE_TYPE = "moduleType"
        const val KEY_LOG_FROM_SOURCE = "logFromSource"
    }
}
