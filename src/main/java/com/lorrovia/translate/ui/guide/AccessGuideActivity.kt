/*
 * Shows a guide screen with a Lottie animation and a hint bubble, both chosen by the launching
 * intent's action, and closes on any tap on the root view. The overlay action and the access
 * action load the same animation asset but set different hint text. The access action also shows a
 * long toast below Android 11. onDestroy stops the animation and removes its listeners.
 */
package com.lorrovia.translate.ui.guide

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import unnamed.AccessGuideBinding

class AccessGuideActivity : BaseActivity() {
    private lateinit var binding: AccessGuideBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AccessGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.root.setOnClickListener { finish() }
        // Any other action, or none, leaves the animation view and hint text as the layout defines
        // them.
        when (intent.action) {
            "ACTION_OVERLAY_GUIDE" -> {
                binding.animationView.setAnimation("overlay_guide/data.json")
                binding.hintText.setText(R.string.overlay_permission_hint_bubble)
            }

            "ACTION_ACCESS_GUIDE" -> {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                    Toast.makeText(applicationContext, R.string.request_access_permission_toast, Toast.LENGTH_LONG).show()
                }
                binding.animationView.setAnimation("overlay_guide/data.json")
                binding.hintText.setText(R.string.access_permission_hint_bubble)
            }
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // The animation is cancelled first, and then every kind of listener is removed, so nothing
        // calls back into views of the destroyed activity.
        binding.animationView.cancelAnimation()
        binding.animationView.removeAllAnimatorListeners()
        binding.animationView.removeAllLottieOnCompositionLoadedListener()
        binding.animationView.removeAllUpdateListeners()
    }

    fun showOpenAdWhenStart(): Boolean {
        return false
    }
}
