/*
 * Shows a translated web page in a WebView and keeps a title bar, a progress bar, an error
 * placeholder and back, forward, share and language buttons in step with it. State runs through a
 * TransViewModel taken from the host activity when there is one. The WebView clients push progress
 * and error codes into the view model, and the fragment observes its result, progress and language
 * event. From these it loads URLs, redraws the progress bar and error view, and rebuilds the URL
 * for a new target language. The language picker is a separate activity whose result returns
 * through an activity-result launcher registered in onCreate. Analytics events are sent on the IO
 * dispatcher.
 */
package com.lorrovia.translate.ui.webview.trans

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.App
import com.lorrovia.translate.ui.dashboard.language.SheetActivity
import com.lorrovia.translate.ui.vocabulary.v2.BaseBindingFragment
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.JsSupport
import unnamed.TransWebBinding
import unnamed.applyOutline
import unnamed.getAllLanguages
import unnamed.getSystemLanguage
import unnamed.logEvent
import unnamed.runSafely
import unnamed.setRippleForeground
import unnamed.shareApp

class TransWebFragment : BaseBindingFragment<TransWebBinding>() {

    /**
     * Shared view model; it stays null until createObserver runs, and every use goes through a
     * safe call, so a null simply skips that step.
     */
    private var mTransViewModel: TransViewModel? = null

        /**
         * Launcher for the language sheet; it is registered in onCreate because activity-result
         * registration has to happen before the fragment is started.
         */
        private var myLanguageLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Error placeholder, inflated from a ViewStub on first need and then cached, since a ViewStub
     * can be inflated only once.
     */
    private var mNetErrorView: View? = null

    override fun inflateBinding(): TransWebBinding {
        return TransWebBinding.inflate(layoutInflater)
    }

    override fun createObserver(savedInstanceState: Bundle?) {
        // Scoped to the host activity when attached, so other screens in the same activity share
        // this instance; it falls back to the fragment itself.
        mTransViewModel = ViewModelProvider(activity?: this)[TransViewModel::class.java]
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The first title is whatever extractHost returns for sourceUrl; every progress update
        // later replaces it with the result for the page actually shown.
        val title = mTransViewModel?.run {
            extractHost(sourceUrl)
        }
        updateTitle(title)
    }

    override fun initView(savedInstanceState: Bundle?) {
        initTitle()
        initWebView()
        initOptionView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myLanguageLauncher = myLanguageLauncher()
    }

    private fun initTitle() {
        val context = context ?: App.getAppContext()
        val colorTx = context?.let { ContextCompat.getColor(it, R.color.color_222222) } ?: Color.BLACK
        binding.title.run {
            backIcon.run {
                setImageResource(R.drawable.icon_back_trans_web)
                imageTintList = ColorStateList.valueOf(colorTx)
            }
            refreshIcon.run {
                setImageResource(R.drawable.icon_refresh_trans_web)
                imageTintList = ColorStateList.valueOf(colorTx)
            }
            backButton.setOnClickListener {
                // finish returns Unit when an activity exists, so clearState runs only when the
                // fragment has no activity.
                activity?.finish()?: run {
                    mTransViewModel?.clearState()
                }
            }
            refreshButton.setOnClickListener {
                // Refresh does not reload the WebView directly; it asks the view model to emit the
                // target language again.
                mTransViewModel?.emitTargetLang()
                logTitleRefresh()
            }
            titleText.run {
                textSize = 14f
                gravity = Gravity.CENTER
                // The cast requires titleText to sit in a ConstraintLayout; any other parent makes
                // it throw ClassCastException.
                layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                    marginStart = 0
                }
            }
        }
    }

    private fun initOptionView() {
        // One circular outline provider is shared by all four option buttons.
        val mOptionOutline = MyViewOutlineProvider(shape = MyViewOutlineProvider.CIRCLE)
        binding.run {
            optionBack.run {
                setOnClickListener {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }
                }
                context.setRippleForeground(this)
                applyOutline(mOptionOutline, this)
            }

            optionForward.run {
                setOnClickListener {
                    if (webView.canGoForward()) {
                        webView.goForward()
                    }
                }
                context.setRippleForeground(this)
                applyOutline(mOptionOutline, this)
            }
            optionShare.run {
                setOnClickListener {
                    context.shareApp()
                    logShareApp()
                }
                context.setRippleForeground(this)
                applyOutline(mOptionOutline, this)
            }
            optionLanguage.run {
                setOnClickListener {
                    // Current Activity ?: currentContext
                    val contextX = activity?: context ?: return@setOnClickListener
                    // Supported languages that are not in the history
                    val allLanguage = ArrayList<String>();
                    // Languages from the history
                    val weekSource = mTransViewModel?.distinctHistory()
                    // Example: with history [en, fr] and supported en, fr, es, allLanguage becomes
                    // [es]; if distinctHistory returns null, nothing is added and the sheet gets
                    // an empty list.
                    for (it in getAllLanguages()) {
                        val code = it.code
                        if (null != weekSource && !weekSource.contains(code)) {
                            allLanguage.add(code)
                        }
                    }
                    // The chosen code comes back through myLanguageLauncher, not here.
                    myLanguageLauncher?.launch(SheetActivity
                        .buildSingleLanguageIntent(contextX, "", allLanguage, weekSource))
                    logClickLang()
                }
                context.setRippleForeground(this)
                applyOutline(mOptionOutline, this)
            }
            // Sets the starting enabled state from the WebView history before any progress update
            // arrives.
            updateOptionEnable()
        }
    }

    /**
     * Called at setup and on every progress update, so the back and forward buttons and their
     * icons follow the WebView history as pages load.
     */
    private fun updateOptionEnable() {
        val b = binding
        b.run {
            val canGoBack = webView.canGoBack()
            optionBack.isEnabled = canGoBack
            optionBackIcon.isEnabled = canGoBack

            val canGoForward = webView.canGoForward()
            optionForward.isEnabled = canGoForward
            optionForwardIcon.isEnabled = canGoForward
        }
    }

    private fun initWebView() {
        binding.webView.run {
            val settings = settings
            // File and content access, DOM storage, the database and extra windows are off; pinch
            // zoom works but the on-screen zoom controls are hidden.
            with(settings) {
                allowContentAccess = false
                allowFileAccess = false
                blockNetworkLoads = false
                blockNetworkImage = false
                databaseEnabled = false
                domStorageEnabled = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                // JavaScript is on only when JsSupport.supportLevel() returns zero or more.
                javaScriptEnabled = isJavaScriptEnable()
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mediaPlaybackRequiresUserGesture = false
            }
            // Both clients capture mTransViewModel as it is now; if it is still null here, they
            // keep null and drop every progress and error report.
            webViewClient = WebViewNavClient(mTransViewModel)
            webChromeClient = WebChromeProgressClient(mTransViewModel)

        }

    }

    private fun isJavaScriptEnable(): Boolean {
        return JsSupport.supportLevel() >= 0
    }

    /**
     * Called for each value of the view model's result.
     */
    private fun loadUrl(url: String?) {
        // if url is null ,do nothing
        url ?: return
        binding.webView.loadUrl(url)
        // After the load starts, the target-language parameter parsed from the URL is logged; a
        // null result skips logging.
        mTransViewModel?.parseTargetParam(url)?.also { codeStr ->
            logTransWeb(codeStr)
        }
    }

    private fun updateTitle(url: String?) {
        binding.title.titleText.run {
            text = url ?: ""
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fed by the progress LiveData, which the chrome client fills from onProgressChanged, so
     * values run from 0 to 100.
     */
    private fun updateProgress(progress: Int) {
        binding.progress.run {
            // A finished fade leaves alpha at 0, so each update restores full visibility before it
            // shows the new value.
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
            if (alpha != 1f) {
                alpha = 1f
            }
            setProgress(progress)
        }
        // The placeholder is updated before the fade starts, so at 100 an error screen and the
        // fade begin together.
        updatePlaceHolder(progress)
        if (progress == 100) {
            hideProgress()
        }
        updateOptionEnable()
        // The title follows the URL the WebView reports now, so it changes when redirects or links
        // move to another page.
        updateTitle(mTransViewModel?.extractHost(binding.webView.url))
    }

    private fun updatePlaceHolder(progress: Int) {
        // Example: a failed load reaches 100 with an error recorded and shows the placeholder; a
        // later retry at progress 50 hides it and clears the error; values 0 to 10 leave both
        // untouched.
        if (progress == 100) {
            when(mTransViewModel?.hasError()) {
                true -> {
                    showLoadingErrorUI()
                }
                else -> {}
            }
        }else if (progress in 11..99) {
            hideLoadingErrorUI()
            mTransViewModel?.clearError()
        }
    }

    private fun showLoadingErrorUI() {
        // Inflation and the retry wiring happen once; later calls only make the cached view
        // visible.
        if (mNetErrorView == null) {
            runSafely {
                // init mNetErrorView and setOnClickListener onRetry
                mNetErrorView =
                    binding.netErrorStub.inflate().apply {
                        // The inflated layout must contain error_retry; otherwise the non-null
                        // assertion throws.
                        val retryView = findViewById<View>(R.id.error_retry)!!
                        val mRetryOutline = MyViewOutlineProvider(shape = MyViewOutlineProvider.CIRCLE_OVAL)
                        applyOutline(mRetryOutline, retryView)
                        retryView.context?.let { it.setRippleForeground(retryView) }
                        retryView.setOnClickListener { onClickRetry() }
                    }
            }
        }
        mNetErrorView?.visibility = View.VISIBLE
    }

    private fun onClickRetry() {
        // refresh current
        mTransViewModel?.emitTargetLang()
        logClickRetry()
    }

    private fun hideLoadingErrorUI() {
        mNetErrorView?.run {
            visibility = View.GONE
        }
    }

    private fun hideProgress() {
        // Fades the bar over 1000 ms; the bar stays in the layout with alpha 0, and the next
        // updateProgress sets alpha back to 1.
        ObjectAnimator.ofFloat(binding.progress, "alpha", 1f, 0f).also {
            it.addListener(ProgressAnimatorListener())
        }.apply {
            duration = 1000L
        }.start()
    }

    private fun refreshCode(code: String) {
        // The current page URL gets the new code as its target parameter via the view model, then
        // goes through loadUrl, which also logs the translation start.
        val urlUri = Uri.parse(binding.webView.url)
        val targetUrlUri = mTransViewModel?.withTargetParam(urlUri, code)
        loadUrl(targetUrlUri?.toString())
    }

    private fun logTransWeb(codeStr: String) {
        // Each logger runs on the IO dispatcher inside lifecycleScope, so it is cancelled when the
        // fragment is destroyed, and a null context skips the event.
        lifecycleScope.launch(Dispatchers.IO) {
            context?.logEvent("Web_translate_start",mapOf(
                "target_language" to codeStr,
                "system_language" to getSystemLanguage(),
            ))
            context?.logEvent("Trans_start_translate",mapOf(
                "moduleType" to "module_web",
                "target_language" to codeStr
            ))
        }
    }

    private fun logTitleRefresh() {
        lifecycleScope.launch(Dispatchers.IO) {
            context?.logEvent("Web_translate_page_refresh")
        }
    }

    private fun logClickRetry() {
        lifecycleScope.launch(Dispatchers.IO) {
            context?.logEvent("Web_translate_retry_click")
        }
    }

    private fun logClickLang() {
        lifecycleScope.launch(Dispatchers.IO) {
            context?.logEvent("Web_translate_language_click")
        }
    }


        private fun logChangeLang(codeResult: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            context?.logEvent("Web_translate_language_change", mapOf(
                "target_language" to codeResult,
            ))
        }
    }

    private fun logShareApp() {
        lifecycleScope.launch(Dispatchers.IO) {
            context?.logEvent("Web_translate_share_click")
        }
    }


    override fun initObserver(savedInstanceState: Bundle?) {
        // The three streams drive the screen: result loads a URL, progress redraws the bar and
        // placeholder, and languageEvent rebuilds the URL for a new code, skipped when
        // getContentIfNotHandled returns null.
        mTransViewModel?.result?.observe(this) { loadUrl(it) }
        mTransViewModel?.progress?.observe(this) { updateProgress(it ?: return@observe) }
        mTransViewModel?.languageEvent?.observe(this) {
            it ?: return@observe
            val code = it.getContentIfNotHandled() ?: return@observe
            refreshCode(code)
        }
    }

    inner class WebViewNavClient(val viewModel: TransViewModel?): WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            viewModel?.run {
                // Only this older overload records an error, and only as a stored code;
                // updatePlaceHolder reads it through hasError when progress reaches 100. The
                // request-based overload below just calls super.
                setError(errorCode)
            }
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)

        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Every path returns true, so the WebView never follows a link by itself. The view
            // model maps the URL with resolveTranslateUrl, a null result drops the navigation, and
            // otherwise the mapped URL is loaded explicitly. With a null view model every link is
            // ignored.
            viewModel?.run {
                val url = request?.url?.toString()
                val nextUrl = resolveTranslateUrl(url)?: return true

                // make sure to avoid loop
                if (view?.originalUrl == nextUrl) return true

                view?.loadUrl(nextUrl)
            }
            return true
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
        }
    }

    inner class WebChromeProgressClient(val viewModel: TransViewModel?): WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Progress is only forwarded; the fragment's progress observer turns it into UI
            // changes.
            viewModel?.run {
                setProgress(newProgress)
            }

        }
    }

    private fun myLanguageLauncher(): ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only an OK result carrying a string extra named data is used; cancelled picks and
            // missing extras are ignored.
            if (it.resultCode == Activity.RESULT_OK) {
                val data = it.data?: return@registerForActivityResult
                val codeResult = data.getStringExtra("data")?: return@registerForActivityResult
                // The change is logged only when setTargetLang returns true.
                if (true == mTransViewModel?.setTargetLang(codeResult)) {
                    logChangeLang(codeResult)
                }
            }
        }
}
