/*
 * Confirms that accessibility was enabled, showing a looping animation with Back and Let's Go
 * buttons. The forGuide flag comes from the intent extra set by launch and is false when missing.
 * It decides how Let's Go closes the screen, while Back always logs a cancel event and sets
 * RESULT_CANCELED before going back.
 */
package com.lorrovia.translate.ui.guide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.ui.widget.MyViewOutlineProvider
import unnamed.ActivityUserGuideAllowSuccessBinding
import unnamed.Analytics4

class UserGuideAllowSuccessActivity : BaseActivity() {

    companion object {
        const val FOR_GUIDE = "for_guide"
        /**
         * forGuide defaults to false, which is how the failed-reminder screen opens this one.
         */
        fun launch(activity: Activity, forGuide: Boolean = false) {
            val intent = Intent(activity, UserGuideAllowSuccessActivity::class.java)
            intent.putExtra(FOR_GUIDE, forGuide)
            activity.startActivity(intent)
        }
    }

    lateinit var binding: ActivityUserGuideAllowSuccessBinding
    private var forGuide = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserGuideAllowSuccessBinding.inflate(layoutInflater)
        forGuide = intent.getBooleanExtra(FOR_GUIDE, false)
        setContentView(binding.root)
        initViews()
        Analytics4.logEvent(this, "AS_accessibility_success_dialog_show")
    }

    private fun initViews() {
        binding.backButton.setOnClickListener {
            onClickBack()
        }
        binding.letsGoButton.setOnClickListener {
            onClickLetsGo()
        }
        binding.tipText.text = getTipText()
        binding.lottieView.apply {
            imageAssetsFolder = "accessibility_guide/accessibility_ok/images"
            setAnimation("accessibility_guide/accessibility_ok/data.json")
            // A count of -1 repeats the animation without end.
            repeatCount = -1
            playAnimation()
            // With clipToOutline set, the view is clipped to the outline from
            // MyViewOutlineProvider, built from the lottie radius dimension converted to pixels.
            clipToOutline = true
            outlineProvider =
                MyViewOutlineProvider(
                    resources.getDimensionPixelOffset(R.dimen.user_guide_allow_success_lottie_radius).toFloat(),
                    4
                )
        }
    }

    private fun onClickBack() {
        Analytics4.logEvent(this, "AS_accessibility_success_dialog_click_cancel")
        setResult(Activity.RESULT_CANCELED)
        onBackPressed()
    }

    private fun onClickLetsGo() {
        // In the guide case the screen just finishes, with no analytics event and no result set.
        // Otherwise it logs, sets RESULT_OK and goes back.
        if (forGuide) {
            finish()
        } else {
            Analytics4.logEvent(this, "AS_accessibility_success_dialog_click_button")
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }
    }

    private fun getTipText(): CharSequence {
        val appName = getString(R.string.app_name)
        return getString(R.string.user_guide_success_tip, appName)
    }
}
