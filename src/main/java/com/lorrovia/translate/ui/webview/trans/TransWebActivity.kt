/*
 * Hosts a web translation page, started either by an intent carrying a URL, a target and optional
 * source language and a log source, or by another app sharing plain text. initView places a
 * TransWebFragment in the container, and initData checks the input and passes it to
 * TransViewModel.translate. Enter and exit analytics events bracket the page's life. Checks on the
 * saved state keep recreation from repeating the enter event, the translation or the fragment.
 */
package com.lorrovia.translate.ui.webview.trans

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.lorrovia.dictionary.translate.R
import com.lorrovia.translate.ui.vocabulary.v2.BaseBindingActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import unnamed.ActivityTransWebBinding
import unnamed.DispatcherProvider
import unnamed.Logger
import unnamed.encodeUtmCampaign
import unnamed.getLanguageTag
import unnamed.isWebUrl
import unnamed.logEvent
import unnamed.runSafely

class TransWebActivity : BaseBindingActivity<ActivityTransWebBinding>() {
    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TO_LANG_CODE = "to_lang_code"
        private const val KEY_FROM_LANG_CODE = "from_lang_code"
        private const val KEY_LOG_SOURCE = "key_log_source"

        /**
         * Stores url, toLangCode and logSource even when they are null, but adds fromLangCode only
         * when it is given. A context that is not an Activity, including a null one, has no task
         * to start into, so FLAG_ACTIVITY_NEW_TASK is added in that case.
         */
        fun createIntent(context: Context?, url: String?, toLangCode: String?, logSource: String?, fromLangCode: String?): Intent {
            val intent = Intent(context, TransWebActivity::class.java)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_TO_LANG_CODE, toLangCode)
            intent.putExtra(KEY_LOG_SOURCE, logSource)
            if (fromLangCode != null) {
                intent.putExtra(KEY_FROM_LANG_CODE, fromLangCode)
            }
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        fun launchFromContext(
            context: Context, url: String, toLangCode: String,
            logSource: String, fromLangCode: String? = null
        ) {
            Logger.log("cjslog", "launch web activity", Throwable())
            val intent = createIntent(context, url, toLangCode, logSource, fromLangCode)
            context.startActivity(intent)
        }

        fun launchFromActivity(
            activity: Activity, url: String, toLangCode: String,
            logSource: String, fromLangCode: String? = null
        ) {
            Logger.log("cjslog", "launch web activity1", Throwable())
            val intent = createIntent(activity, url, toLangCode, logSource, fromLangCode)
            activity.startActivity(intent)
        }
    }

    /**
     * Set in createObserver. initData reaches it through ?., so no translation starts while it is
     * still null.
     */
    private var mTransViewModel: TransViewModel? = null

    // Becomes null once the exit event has been logged or is to be skipped
    private var isExitLogged: Boolean? = false

    /**
     * Sends the enter event off the main thread, with c as its source parameter.
     */
    private fun logEnter(c: String) {
        lifecycleScope.launch(DispatcherProvider.background()) {
            this@TransWebActivity.logEvent("Web_translate_page_enter", mapOf("source" to c))
        }
    }

    /**
     * isExitLogged becomes null before the launch, so the second call (finish followed by
     * onDestroy) returns early. A standalone scope is used because lifecycleScope is cancelled on
     * destroy and could drop the event.
     */
    private fun logExit() {
        if (isExitLogged == null) {
            return
        }
        isExitLogged = null
        CoroutineScope(DispatcherProvider.background()).launch {
            this@TransWebActivity.logEvent("Web_translate_page_exit")
        }
    }

    override fun createObserver(bundle: Bundle?) {
        mTransViewModel = ViewModelProvider(this).get(TransViewModel::class.java)
    }

    override fun finish() {
        super.finish()

        logExit()
    }

    override fun initData(bundle: Bundle?) {
        val intent = intent
        if (intent.action == Intent.ACTION_SEND) {
            if (intent.type == "text/plain") {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // A shared web URL is translated into the language from getLanguageTag, with no
                // source language. This happens only on first creation, because the ViewModel
                // survives recreation.
                if (text != null && text.isWebUrl()) {
                    if (bundle == null) logEnter("share")
                    mTransViewModel?.takeIf { bundle == null }?.let {
                        it.translate(text, getLanguageTag(), null)
                    }
                } else if (text != null && text.isNotEmpty()) {
                    // Shared plain text that is not a web page opens the dictionary instead
                    runSafely {
                        val dictIntent = Intent(Intent.ACTION_VIEW)
                        dictIntent.data = Uri.parse(
                            "hitranslate://app.example/dictionaryv2?flag=2&text=${encodeUtmCampaign(text)}"
                        )
                        startActivity(dictIntent)
                    }
                    // No enter event was sent on this path, so the exit event is skipped as well.
                    isExitLogged = null
                    finish()
                } else {
                    isExitLogged = null
                    finish()
                }
                return
            }
        }

        // A missing url or toLangCode ends the page at once.
        val url = intent.getStringExtra(KEY_URL)
        if (url == null) {
            finish()
            return
        }
        val toLangCode = intent.getStringExtra(KEY_TO_LANG_CODE)
        if (toLangCode == null) {
            finish()
            return
        }
        val fromLangCode = intent.getStringExtra(KEY_FROM_LANG_CODE)
        // With no saved state only, so a rotation neither reloads the page nor counts a second
        // visit. A missing log source is recorded as unknown.
        if (bundle == null) {
            mTransViewModel?.let {
                it.translate(url, toLangCode, fromLangCode)
            }

            intent.getStringExtra(KEY_LOG_SOURCE)?.let {
                logEnter(it)
            } ?: logEnter("unknown")
        }
    }

    override fun initView(bundle: Bundle?) {
        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again would discard the restored instance.
        if (bundle == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    TransWebFragment()).commit()
        }
    }

    override fun initObserver(bundle: Bundle?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // A rotation recreates the page without a new enter event, so it logs no exit either.
        if (!isChangingConfigurations) logExit()
    }

    override fun inflateBinding(): ActivityTransWebBinding {
        return ActivityTransWebBinding.inflate(layoutInflater)
    }
}
