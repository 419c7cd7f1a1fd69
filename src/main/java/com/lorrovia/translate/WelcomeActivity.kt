/*
 * Splash screen that fades the slogan to full opacity, then sends the user onward and finishes
 * itself. On create it applies settings from the launching intent, styles the slogan and starts a
 * 500 ms fade whose final frame calls goNext. goNext sends the user to the setup guide or to the
 * main screen, forwarding the launching intent's extras either way. Each resume logs a splash
 * event with the user type.
 */
package com.lorrovia.translate

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.animation.DecelerateInterpolator
import androidx.lifecycle.lifecycleScope
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.ui.guide.SetupGuideActivityA
import com.lorrovia.translate.ui.main.MainActivity
import kotlinx.coroutines.launch
import unnamed.ActivityWelcomeBinding
import unnamed.AppSettings
import unnamed.FloatSwitchTracker
import unnamed.SetupStatus
import unnamed.Tracker
import unnamed.UserType
import unnamed.copyIntentExtras

class WelcomeActivity : BaseActivity() {

    private lateinit var binding: ActivityWelcomeBinding
    private var mSplashShowing = false
    /**
     * When true, onResume routes onward at once instead of waiting for the fade to finish.
     */
    private var mIsOpenAdShowing = false
    /**
     * Kept so stopProgress can cancel the running fade and replace it.
     */
    private var progressAnimation: ValueAnimator? = null

    companion object {
        const val MAX_PROGRESS = 1.0F
        const val SPLASH_AD_TIME_OUT = 500L
    }

    override fun isFitSystemWindow(): Boolean = false

    override fun finish() {
        super.finish()
        Tracker.track("splash:canRequestAd:finish")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppSettings.instance.init(this, intent)

        initView()
        showProgressBar(SPLASH_AD_TIME_OUT) { goNext() }
    }

    private fun initView() {
        val launcherSlogan = resources.getString(R.string.launcher_slogan)
        val gptIndex = launcherSlogan.indexOf("GPT")
        // If the slogan does not contain "GPT", it is shown without styling.
        if (gptIndex < 0 || gptIndex + 3 > launcherSlogan.length) {
            binding.slogan.text = launcherSlogan
            return
        }
        val roboto500 = resources.getString(R.string.roboto_medium)
        val roboto400 = resources.getString(R.string.roboto_normal)
        // For a slogan "Try GPT now", index 4 gives normal weight on 0 to 4, medium on 4 to 7 and
        // normal on 7 to 11. The outer spans are skipped when they would be empty.
        val spannableString = SpannableString(launcherSlogan)
        if(gptIndex > 0) {
            spannableString.setSpan(TypefaceSpan(roboto400), 0, gptIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        spannableString.setSpan(TypefaceSpan(roboto500), gptIndex, gptIndex + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if(launcherSlogan.length > gptIndex + 3) {
            spannableString.setSpan(TypefaceSpan(roboto400), gptIndex + 3, launcherSlogan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.slogan.text = spannableString
    }

    override fun onResume() {
        super.onResume()
        mSplashShowing = true

        // Runs in lifecycleScope, which is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val isNewUser = UserType.isNewUser(this@WelcomeActivity)
            FloatSwitchTracker.logEvent(
                context = this@WelcomeActivity,
                event = "APP_splash",
                eventParamMap = mapOf("usertype" to if (isNewUser) "new" else "old"),
            )
        }

        if (mIsOpenAdShowing) {
            goNext()
        }
    }

    override fun onPause() {
        super.onPause()
        mSplashShowing = false
    }

    /**
     * Back presses are ignored, so the splash cannot be left before routing happens.
     */
    override fun onBackPressed() {
        //do nothing
    }

    fun showOpenAdWhenStart(): Boolean {
        return false
    }

    private fun goNext() {
        val isNewUser = UserType.isNewUser(this)
        // Only a new user with incomplete setup sees the guide. An existing user goes to the main
        // screen even if setup is incomplete.
        if (!SetupStatus.isSetupComplete(this) && isNewUser) {
            toSetupGuide()
        } else {
            toMain(intent)
        }
    }

    private fun showProgressBar(duration: Long = SPLASH_AD_TIME_OUT, onEnd: (() -> Unit)?) {
        // The fade starts from the slogan's current alpha, for example 0.0 to 1.0 over 500 ms,
        // slowing down as it nears the end.
        val currentProgress = binding.slogan.alpha
        progressAnimation = ValueAnimator.ofFloat(currentProgress, MAX_PROGRESS)

        progressAnimation?.apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue ?: return@addUpdateListener
                if (value is Float) {
                    binding.slogan.alpha = value
                    // The last frame of a ValueAnimator yields exactly the end value, so this is
                    // where onEnd runs.
                    if (value == MAX_PROGRESS) {
                        onEnd?.invoke()
                    }
                }
            }
            start()
        }
    }

    private fun stopProgress(animate: Boolean, duration: Long = SPLASH_AD_TIME_OUT, onEnd: (() -> Unit)?) {
        // Without animation, onEnd runs immediately and any running fade is left untouched.
        if (!animate) {
            onEnd?.invoke()
            return
        }
        val currentProgress = binding.slogan.alpha
        // The old fade is cancelled and stripped of its listeners so its update listener stops
        // changing alpha. The new fade continues from that alpha, for example 0.4 to 1.0.
        progressAnimation?.cancel()
        progressAnimation?.removeAllListeners()
        progressAnimation?.removeAllUpdateListeners()
        progressAnimation = ValueAnimator.ofFloat(currentProgress, MAX_PROGRESS)
        progressAnimation?.apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue ?: return@addUpdateListener
                if (value is Float) {
                    binding.slogan.alpha = value
                }
            }
            start()
            // AnimatorEndListener runs onEnd when this fade ends. On Android that also happens
            // after a cancel.
            addListener(AnimatorEndListener(onEnd))
            binding.root.invalidate()
        }
    }

    private fun toMain(intent: Intent?) {
        // Returns once finishing has begun, so a repeated goNext call does not start MainActivity
        // again.
        if (isFinishing) {
            return
        }

        when (intent?.action) {
            else -> {}
        }
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // The flag is set first, then the launching intent's extras are copied onto the new
            // intent.
            putExtra("block_open_splash_on_resume", true)
        }
        intent?.copyIntentExtras(mainIntent)
        startActivity(mainIntent)
        finish()
    }

    private fun toSetupGuide() {
        val mainIntent = Intent(this, SetupGuideActivityA::class.java)
        intent?.copyIntentExtras(mainIntent)
        startActivity(mainIntent)
        finish()
    }
}
