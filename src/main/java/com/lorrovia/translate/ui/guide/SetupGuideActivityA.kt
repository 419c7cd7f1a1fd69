/*
 * Runs a setup screen that asks for the overlay permission and then moves to MainActivity, passing
 * on the extras of the intent that started it. Two paths watch for the grant. One is the result
 * callback from the permission request. The other is a polling coroutine, started by the authorize
 * tap, that brings this activity back to the front once the grant appears or polling runs out. The
 * two paths share overlaySuccessLogged, so the success event is not logged twice. Skip, back press
 * and a granted result all leave through toMain, which also finishes this activity.
 */
package com.lorrovia.translate.ui.guide

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.lifecycle.lifecycleScope
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.lockscreen.setLockScreenEnabled
import com.lorrovia.translate.ui.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdLoader
import unnamed.Analytics
import unnamed.DispatcherProvider
import unnamed.OverlayChecker
import unnamed.SetupGuideBinding
import unnamed.copyIntentExtras
import unnamed.openPrivacyPolicy
import unnamed.requestOverlayPermission

class SetupGuideActivityA : BaseActivity() {

    companion object {
        const val SETUP_GUIDE_ACTIVITY = "setup_guide_activity"
    }

    lateinit var binding: SetupGuideBinding

    /**
     * Set by whichever path sees the grant first, so the other path skips its success event.
     */
    private var overlaySuccessLogged = false

    /**
     * Starts this activity again with REORDER_TO_FRONT, which brings the existing instance forward
     * instead of stacking a new one, so the user comes back here from the permission screen.
     */
    private suspend fun backAndForward() {
        withContext(DispatcherProvider.io) {
            val intentImpact = Intent(this@SetupGuideActivityA, SetupGuideActivityA::class.java)
            intentImpact.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intentImpact)
        }
    }

    /**
     * The result code is ignored, and the grant is checked again directly. A refusal shows the
     * skip button at once instead of waiting for the five-second timer in onCreate.
     */
    private val overlayLauncher = registerForActivityResult(
        StartActivityForResult()
    ) {
        lifecycleScope.launch {
            if (OverlayChecker.isGranted(this@SetupGuideActivityA)) {
                if (!overlaySuccessLogged) Analytics.logEvent(
                    this@SetupGuideActivityA,
                    "UG_guide_overlay_authorize_success",
                    mapOf(
                        "version" to "1052",
                        "model" to Build.MODEL
                    )
                )
                overlaySuccessLogged = true
                toMain(intent)
            } else {
                Analytics.logEvent(
                    this@SetupGuideActivityA,
                    "UG_guide_overlay_authorize_failure",
                    mapOf(
                        "version" to "1052",
                        "model" to Build.MODEL
                    )
                )
                if (binding.skipButton.visibility != View.VISIBLE) {
                    binding.skipButton.visibility = View.VISIBLE
                }
            }
        }
    }


    private fun onClickPolicy() {
        openPrivacyPolicy()
    }

    private fun onClickSkip() {
        Analytics.logEvent(this, "UG_guide_skip")
        toMain(intent)
    }

    private fun preloadDownloadSuccessAd() {
        AdLoader.getInstance(this).preload(this, "YOUR_AD_PLACEMENT_ID")
    }

    /**
     * Extras come from the given intent, not from this activity's own intent. A null intent sends
     * MainActivity no extras.
     */
    private fun realToMain(intent: Intent?) {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent?.copyIntentExtras(mainIntent)
        startActivity(mainIntent)
        finish()
    }

    private fun requestOverlaysPermission() {
        requestOverlayPermission(overlayLauncher)
    }

    fun toMain(intent: Intent?) {
        realToMain(intent)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate with zero for both animations, so the activity opens with
        // no transition.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        binding = SetupGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.authorizeButton.setOnClickListener {
            requestOverlaysPermission()
            // After a 500 ms delay, checks every 200 ms for at most 1000 rounds (seconds runs from
            // 0 to 999, about 200 s in all) and stops early once the permission is granted.
            lifecycleScope.launch(DispatcherProvider.main) {
                delay(500)
                var seconds = 0
                while (!OverlayChecker.isGranted(this@SetupGuideActivityA) && seconds <= 999) {
                    seconds++
                    delay(200)
                }
                // Skipped if the activity is finishing, for example when the result callback has
                // already moved on to MainActivity.
                if (!isFinishing) backAndForward()
                val granted = OverlayChecker.isGranted(this@SetupGuideActivityA)
                if (granted && !overlaySuccessLogged) Analytics.logEvent(
                    this@SetupGuideActivityA,
                    "UG_guide_overlay_authorize_success",
                    mapOf(
                        "version" to "1052",
                        "model" to Build.MODEL
                    )
                )
                if (granted) overlaySuccessLogged = true
            }
            // Logged at once on the tap, without waiting for the coroutine above.
            Analytics.logEvent(this, "UG_guide_overlay_start_authorize")
        }
        binding.skipButton.setOnClickListener { onClickSkip() }
        binding.policyText.setOnClickListener { onClickPolicy() }

        // 锁屏开关
        binding.lockscreenSwitch.setOnCheckedChangeListener { _, isChecked ->
            CoroutineScope(DispatcherProvider.main).launch {
                this@SetupGuideActivityA.setLockScreenEnabled(isChecked)
            }
        }

        // Back press works like skip: it opens MainActivity instead of only closing the guide.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Analytics.logEvent(this@SetupGuideActivityA, "UG_enter_guide_back_press")
                toMain(intent)
            }
        })

        // The skip button appears after five seconds, or sooner if a permission attempt fails.
        lifecycleScope.launch {
            delay(5000)
            binding.skipButton.visibility = View.VISIBLE
        }
        Analytics.logEvent(this, "UG_enter_guide")
        preloadDownloadSuccessAd()
    }

    override fun isLight(): Boolean {
        return false
    }
}
