/*
 * Shows a reminder screen after the accessibility permission was not granted, and moves the user
 * on once the service is enabled. Two paths can report success. The Continue button opens
 * accessibility settings with request code 100, and onActivityResult checks the setting on return.
 * Separately, a local broadcast receiver registered in onCreate reacts when the overlay service
 * announces it has connected. The isClickAccessibility flag makes only the settings-return check
 * act once Continue has been tapped. Both paths end in accessibilitySuccess, and the receiver is
 * unregistered in onDestroy.
 */
package com.lorrovia.translate.ui.guide

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AccessibilityChecker
import unnamed.ActivityUserGuideAllowFailedBinding
import unnamed.Analytics4
import unnamed.ColorUtils
import unnamed.ServiceHelper
import unnamed.makeIndent
import unnamed.makeLeadingSpace
import unnamed.openAccessibilitySettings

class UserGuideAllowFailedActivity : BaseActivity() {

    companion object {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, UserGuideAllowFailedActivity::class.java))
        }
    }

    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }
    /**
     * Each broadcast is handed to lifecycleScope, so handleReceiver runs on the main thread and is
     * dropped once the activity is destroyed.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            this@UserGuideAllowFailedActivity.lifecycleScope.launch {
                handleReceiver(intent)
            }
        }
    }
    /**
     * Set when Continue is tapped; from then on the connected broadcast is ignored and the return
     * from settings decides the outcome.
     */
    private var isClickAccessibility = false
    lateinit var binding: ActivityUserGuideAllowFailedBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserGuideAllowFailedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
        localBroadcastManager.registerReceiver(
            receiver,
            IntentFilter().apply { addAction("com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED") },
        )
        Analytics4.logEvent(this, "AS_accessibility_secondary_reminder_show")
    }

    private fun initViews() {
        initTitleTip()
        binding.step1TipText.text = getStep1Tip()
        binding.closeButton.setOnClickListener {
            onClickClose()
        }
        binding.continueButton.setOnClickListener {
            isClickAccessibility = true
            Analytics4.logEvent(this, "AS_accessibility_secondary_reminder_click_continue")
            // Request code 100 is the value onActivityResult checks on return.
            openAccessibilitySettings(this, 100)
        }
    }

    private fun getStep1Tip(): CharSequence {
        val appName = getString(R.string.app_name)
        return getString(R.string.user_guide_allow_failed_step_1_tip, appName)
    }

    private fun onClickClose() {
        Analytics4.logEvent(this, "AS_accessibility_secondary_reminder_click_cancel")
        onBackPressed()
    }

    private fun initTitleTip() {
        // Whatever makeLeadingSpace and makeIndent add counts toward normalTitle's length, which
        // sets where the colored span begins.
        fun makeNormal(text: String): String {
            return "${makeLeadingSpace()}$text${makeIndent(1)}"
        }

        val title1 = getString(R.string.user_guide_allow_failed_title_start)
        val title2 = getString(R.string.user_guide_allow_failed_title_end)
        val title2Color =
            ColorUtils.getColor(this, R.color.user_guide_allow_failed_title_end_color)
        val normalTitle = makeNormal(title1)
        val inputText =
            normalTitle + title2
        val spannable = SpannableString(inputText)
        val spStart = normalTitle.length
        // Colors exactly the title2 part: with a normalTitle of length 10 and a title2 of length
        // 5, the span covers indices 10 to 15. EXCLUSIVE_INCLUSIVE would also color text inserted
        // at its end.
        spannable.setSpan(
            ForegroundColorSpan(title2Color),
            spStart,
            spStart + title2.length,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        binding.titleText.text = spannable
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the accessibility settings screen
        if (requestCode == 100) {
            this.lifecycleScope.launch {
                // If the service is still off, ServiceHelper handles it and this screen closes
                // without opening the success screen.
                if (AccessibilityChecker.isAccessibilityEnabled(this@UserGuideAllowFailedActivity)) {
                    accessibilitySuccess()
                } else {
                    ServiceHelper.handleAccessibilityDisabled(this@UserGuideAllowFailedActivity)
                    finish()
                }
            }
        }
    }

    private fun accessibilitySuccess() {
        // Opens the success screen with forGuide left false, then finishes so that going back from
        // it does not return here.
        lifecycleScope.launch(Dispatchers.Main) {
            UserGuideAllowSuccessActivity.launch(this@UserGuideAllowFailedActivity)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // A failure to unregister is printed instead of thrown, so destruction still
            // completes.
            localBroadcastManager.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun handleReceiver(intent: Intent?) {
        when (intent?.action) {
            "com.lorrovia.overlay.service#BROADCAST_ACTION_CONNECTED" -> {
                // After Continue, success is left to onActivityResult, so a connection made while
                // in settings does not open the success screen twice.
                if (isClickAccessibility) return
                accessibilitySuccess()
            }

            "com.lorrovia.overlay.service#BROADCAST_ACTION_DESTROY" -> {
                return
            }
        }
    }
}
