/*
 * Shows a guide screen asking the user to enable an accessibility service, then reports the
 * outcome to whoever started it. Allow opens the system accessibility settings and raises
 * isClickAccessibility. On return, onStart or onActivityResult (whichever runs first) clears the
 * flag, checks whether accessibility is enabled, and routes to a success or failure screen. Before
 * Allow is pressed, a local CONNECTED broadcast can jump straight to the success screen. Deny
 * finishes with RESULT_CANCELED.
 */
package com.lorrovia.translate.ui.guide

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.lib.base.activity.BaseActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityUserGuideBinding
import unnamed.AnalyticsHelper
import unnamed.DispatcherProvider
import unnamed.AccessibilityChecker
import unnamed.PreferenceUtils
import unnamed.openAccessibilitySettings

class UserGuideActivity : BaseActivity() {
    lateinit var binding: ActivityUserGuideBinding
    /**
     * Set only by Allow and cleared by the first return callback, so the outcome check runs once
     * per Allow press.
     */
    private var isClickAccessibility = false

    /**
     * Passes the success screen's result code back through this activity's own intent, then
     * closes, so the caller sees the success screen's result.
     */
    private val userGuideAllowSuccessLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            setResult(result.resultCode, intent)
            finish()
        }

    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The block is held until the lifecycle is at least CREATED and is dropped if the
            // activity is destroyed first.
            lifecycleScope.launchWhenCreated {
                handleReceiver(intent)
            }
        }
    }

    companion object {
        private val USER_GUIDE_IS_NEW_USER = "user_guide_is_new_user"
    }
    private suspend fun accessibilitySuccess() {
        withContext(DispatcherProvider.io()) {
            // setClass changes this activity's own intent, so its extras reach the success screen
            // and the same retargeted intent is later returned by setResult.
            userGuideAllowSuccessLauncher.launch(
                intent.setClass(
                    this@UserGuideActivity,
                    UserGuideAllowSuccessActivity::class.java
                )
            )
        }
    }

    private suspend fun accessibilityFailed() {
        withContext(DispatcherProvider.io()) {
            UserGuideAllowFailedActivity.launch(this@UserGuideActivity)
            // A failed check still finishes with RESULT_OK; only Deny reports RESULT_CANCELED.
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private suspend fun handleReceiver(intent: Intent?) {
        when (intent?.action) {
            "com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED" -> {
                // The flag is false until Allow is pressed, and Allow also unregisters the
                // receiver, so this path only fires before the user has gone to settings.
                if (!isClickAccessibility) {
                    accessibilitySuccess()
                }
            }

            "com.lorrovia.overlay.service#BROADCAST_ACTION_DESTROY" -> {

            }
        }
    }

    private fun initView() {
        binding.tvTip.text = tipText()

        binding.btnDeny.setOnClickListener {
            onClickDeny()
        }
        binding.btnAllow.setOnClickListener {
            onClickAllow()
        }
    }

    private fun onClickAllow() {
        isClickAccessibility = true

        // Result arrives in onActivityResult with request code 100
        openAccessibilitySettings(this, 100)

        AnalyticsHelper.logEvent(this, "AS_accessibility_dialog_first_click_allow")
        // Once Allow is pressed, the broadcast no longer decides the outcome; the return callbacks
        // do.
        unregister()
        // Hides the guide while settings are open and during the check, before the next screen
        // appears.
        binding.root.visibility = View.GONE
        PreferenceUtils.getPreferences(this).edit {
            putBoolean("user_accept_consent", true)
        }
    }

    private fun onClickBack() {
        AnalyticsHelper.logEvent(this, "AS_accessibility_dialog_first_click_cancel")
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    private fun onClickDeny() {
        AnalyticsHelper.logEvent(this, "AS_accessibility_dialog_first_click_deny")
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    private fun tipText(): String {
        val appName = getString(com.lorrovia.dictionary.translate.R.string.app_name)

        // The app name is supplied as both the first and the second format argument of the tip
        // string.
        return getString(com.lorrovia.dictionary.translate.R.string.user_guide_tip, appName, appName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserGuideBinding.inflate(layoutInflater)
        initView()
        setContentView(binding.root)

        AnalyticsHelper.logEvent(this, "AS_accessibility_dialog_first_show")

        val filter = IntentFilter()
        filter.addAction("com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED")
        // The filter registers only the CONNECTED action. The receiver is removed by Allow and
        // again in onDestroy.
        localBroadcastManager.registerReceiver(receiver, filter)
    }

    private fun unregister() {
        // This can run twice, once from Allow and once from onDestroy. Any exception is printed,
        // not propagated.
        try {
            localBroadcastManager.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        if (isClickAccessibility) {
            // Checked once, here or at the settings' result, whichever comes first.
            isClickAccessibility = false
            lifecycleScope.launch {
                if (AccessibilityChecker.isAccessibilityEnabled(this@UserGuideActivity)) {
                    accessibilitySuccess()
                } else {
                    accessibilityFailed()
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only request code 100, the code passed when opening settings, is handled. It follows
            // the same once-only flag rule as onStart.
            100 -> if (isClickAccessibility) {
                isClickAccessibility = false
                lifecycleScope.launch {
                    if (AccessibilityChecker.isAccessibilityEnabled(this@UserGuideActivity)) {
                        accessibilitySuccess()
                    } else {
                        accessibilityFailed()
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregister()
    }
}
