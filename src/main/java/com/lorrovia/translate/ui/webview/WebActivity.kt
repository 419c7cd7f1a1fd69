/*
 * Shows one web page in a WebView under a toolbar, set up from intent extras. onCreate reads url,
 * title, hideTitle and statusBarColor, and finishes at once when url is missing or empty.
 * Otherwise it makes the toolbar the action bar, applies the status bar color, configures the
 * WebView and then loads the url. findToolbar is open so subclasses can supply another toolbar
 * view.
 */
package com.lorrovia.translate.ui.webview

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import unnamed.AppWebChromeClient
import unnamed.AppWebViewClient
import unnamed.Logger
import unnamed.WebBinding

/**
 * A simple [WebView]
 */
open class WebActivity : BaseActivity() {

    lateinit var binding: WebBinding

    private lateinit var url: String
    private var title: String? = null

    private var hideTitle = false
    private var statusBarColor: Int? = null

    /**
     * @return toolbar
     */
    open fun findToolbar(): Toolbar {
        // Throws IllegalArgumentException when the layout has no view with this id.
        return ActivityCompat.requireViewById(this, R.id.toolbar)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configWebView() {
        with(binding.webView.settings) {
            cacheMode = WebSettings.LOAD_DEFAULT
            allowContentAccess = true
            allowFileAccess = true
            blockNetworkLoads = false
            blockNetworkImage = false
            databaseEnabled = true
            domStorageEnabled = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false   // media
        }

        binding.webView.apply {
            webViewClient = AppWebViewClient()
            webChromeClient = AppWebChromeClient(this@WebActivity)
            // Page scripts reach the bridge as the global AndroidMessage object; it is left out
            // while a monkey test drives the app.
            if (!ActivityManager.isUserAMonkey()) {
                addJavascriptInterface(JavaScriptChannel(this@WebActivity), "AndroidMessage")
            }
        }
    }

    private fun load(url: String) {
        binding.webView.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // load bundle data
        url = intent.getStringExtra("url") ?: ""
        // Defaults to an empty string rather than null, so the let below always runs, and a
        // missing title clears the toolbar title.
        title = intent.getStringExtra("title") ?: ""
        hideTitle = intent.getBooleanExtra("hideTitle", hideTitle)
        // 0 is the default and means keep the theme's status bar color; any other value, checked
        // below, replaces it.
        statusBarColor = intent.getIntExtra("statusBarColor", 0)

        // Finishing and returning here skips configWebView and load, so no page is loaded without
        // an address.
        if (url.isEmpty()) {
            Logger.d(tag(), "url is empty")
            finish()
            return
        }

        // config toolbar
        val toolbar = findToolbar()

        title?.let { toolbar.title = it }

        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.navigationIcon?.setAutoMirrored(true)

        // config navigation button click listener
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // - GONE
        toolbar.visibility = if (hideTitle) View.GONE else View.VISIBLE
        // - Status bar color
        statusBarColor?.run {
            if (this != 0) {
                window.statusBarColor = this
            }
        }

        // config web view
        configWebView()

        // load web
        load(url)
    }
}
