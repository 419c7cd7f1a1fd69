/*
 * Shows privacy text whose links respond to taps, in a window that is full width and 70% of the
 * screen height, re-applied on every resume.
 */
package com.lorrovia.translate.ui.privacy

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.WindowManager
import com.lorrovia.lib.base.activity.BaseActivity
import unnamed.PrivacyBinding
import unnamed.getScreenHeight

class PrivacyActivity : BaseActivity() {

  lateinit var binding: PrivacyBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = PrivacyBinding.inflate(layoutInflater)
    setContentView(binding.root)
    binding.text.movementMethod = LinkMovementMethod.getInstance()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Removes the link movement method that onCreate attached, so the text view no longer holds it
    // after destroy.
    binding.text.movementMethod = null
  }

  override fun onResume() {
    super.onResume()
    // For example, a 2000-pixel screen height gives a 1400-pixel window; toInt drops any fraction.
    val height = (getScreenHeight(application) * 0.7).toInt()
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
  }
}
