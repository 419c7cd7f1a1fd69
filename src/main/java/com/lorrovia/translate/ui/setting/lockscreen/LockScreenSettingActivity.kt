/*
 * Lets the user turn the lock-screen word feature on or off and shows their word progress.
 * onCreate gets the view model and asks it to load options, then initView wires the toolbar, study
 * counts and switch, and initObserver passes each emitted list to a lazily created ItemAdapter.
 * Flipping the switch, directly or by tapping its row, stores the setting, sets every adapter
 * item's covered flag to match, and logs a tracking event.
 */
package com.lorrovia.translate.ui.setting.lockscreen

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.lockscreen.getLearnedWordCount
import com.lorrovia.translate.lockscreen.getWordCount
import com.lorrovia.translate.lockscreen.isLockScreenEnabled
import com.lorrovia.translate.lockscreen.setLockScreenEnabled
import kotlinx.coroutines.launch
import unnamed.ColorUtils
import unnamed.FloatSwitchTracker
import unnamed.ItemAdapter
import unnamed.LockScreenSettingBinding
import unnamed.LockscreenDictionaryViewModel
import unnamed.WordItem
import unnamed.WordLevel

class LockScreenSettingActivity : BaseActivity() {

  private lateinit var binding: LockScreenSettingBinding

  /**
   * Stays null until the first list arrives, so a toggle before then only stores the setting.
   */
  private var mItemAdapter: ItemAdapter? = null
  private var lockScreenViewModel: LockscreenDictionaryViewModel? = null

  override fun isFitSystemWindow(): Boolean {
    return false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = LockScreenSettingBinding.inflate(layoutInflater)
    setContentView(binding.root)

    lockScreenViewModel = ViewModelProvider(this).get(LockscreenDictionaryViewModel::class.java)
    // The load is requested before observing; LiveData still hands its latest value to the
    // observer once it is added.
    lockScreenViewModel?.requestOptionsLoad(this)
    initView()
    initObserver()
  }

  private fun initObserver() {
    if (lockScreenViewModel == null) return
    lockScreenViewModel!!.liveOptions.observe(
        this,
        object : Observer<List<WordItem>?> {
          override fun onChanged(t: List<WordItem>?) {
            // The list is asserted non-null, so a null emission throws here.
            updateList(t!!)
          }
        })
  }

  private fun initView() {
    binding.toolbar.backButton.setOnClickListener { this.onClickBack() }
    binding.toolbar.actionButton.visibility = View.GONE
    binding.toolbar.actionIcon.visibility = View.GONE
    binding.toolbar.title.apply {
      visibility = View.VISIBLE
      setText(R.string.lock_screen_words)
    }

    // Runs in a coroutine because the word and learned counts come from suspend functions.
    lifecycleScope.launch { initViewStudyCount() }
    binding.lockScreenItem.setOnClickListener { this.onClickLockScreenItem() }

    // The stored value is restored before the listener is attached, so restoring it does not
    // run handleOnCheckedLockScreen.
    lifecycleScope.launch {
      binding.lockScreenSwitch.isChecked =
          applicationContext != null && applicationContext.isLockScreenEnabled()
      binding.lockScreenSwitch.setOnCheckedChangeListener { _, isChecked ->
        handleOnCheckedLockScreen(isChecked)
      }
    }
  }

  private suspend fun initViewStudyCount() {
    val allWordCount = getWordCount(applicationContext)
    val learnedAllCount = getLearnedWordCount(applicationContext)
    // A zero learned count shows the empty-state image and message instead of the totals.
    if (learnedAllCount > 0) {

      binding.learnedContainer.visibility = View.VISIBLE
      binding.statusImage.setImageResource(R.drawable.lock_screen_word_record_bg)
      binding.countText.text = allWordCount.toString()

      val firstWord = getString(R.string.lock_screen_learned_all_pre)
      val endWord = getString(R.string.lock_screen_learned_all_suffix)
      val text = "$firstWord $learnedAllCount $endWord"
      val spannable: Spannable = SpannableString(text)
      // The +1 skips the space after the prefix; with a 7-character prefix and a count of 42,
      // start is 8 and end is 10, so both spans cover exactly the digits.
      val start = firstWord.length + 1
      val end = start + learnedAllCount.toString().length
      spannable.setSpan(
          ForegroundColorSpan(ColorUtils.getColor(this, R.color.color_00A0FF)),
          start,
          end,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

      val textSize = resources.getDimensionPixelOffset(R.dimen.size_18)
      spannable.setSpan(
          AbsoluteSizeSpan(textSize),
          start,
          end,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      binding.statusText.text = spannable
      binding.statusText.visibility = View.VISIBLE
    } else {
      binding.learnedContainer.visibility = View.GONE
      binding.statusImage.setImageResource(R.mipmap.ic_lock_screen_word_empty_bg)
      binding.statusText.setText(R.string.lock_screen_not_learned_words)
      binding.statusText.visibility = View.VISIBLE
    }
  }

  private fun onClickBack() {
    onBackPressed()
  }

  private fun onClickLockScreenItem() {
    // Setting isChecked fires the change listener, so tapping the row takes the same path as
    // tapping the switch.
    binding.lockScreenSwitch.apply { isChecked = !isChecked }
  }

  private fun handleOnCheckedLockScreen(c: Boolean) {
    lifecycleScope.launch {
      applicationContext.setLockScreenEnabled(c)

      // The setting is already stored, so with no adapter yet there is nothing else to update.
      val itemAdapter = mItemAdapter ?: return@launch
      for (i in 0 until itemAdapter.itemCount) {
        itemAdapter.getItem(i)?.isCovered = c
      }
      // A full refresh is used because every item's covered flag may have changed.
      itemAdapter.notifyDataSetChanged()
    }

    // Tracking runs right away, not after the coroutine finishes storing the setting.
    FloatSwitchTracker.track(
        this,
        "SE_lock_screen_switch",
        mapOf("state" to if (c) "open" else "close")
    )
  }

  private fun updateList(list: List<WordItem>) {
    // The first list creates the adapter and layout manager; later lists only replace the
    // adapter's items.
    if (mItemAdapter == null) {
      mItemAdapter = ItemAdapter(list, lockScreenViewModel)
      binding.recyclerView.adapter = mItemAdapter
      binding.recyclerView.layoutManager = LinearLayoutManager(applicationContext)
    } else {
      mItemAdapter?.setItems(list)
    }
  }

  /**
   * Builds a single default-level item whose covered flag mirrors the switch's current checked
   * state.
   */
  private fun getData(): List<WordItem> {
    val random =  WordLevel.DEFAULT
    val list = ArrayList<WordItem>()
    val item = WordItem(
        R.string.dictionary_default, random, binding.lockScreenSwitch.isChecked, true
    )
    list.add(item)

    return list
  }

}
