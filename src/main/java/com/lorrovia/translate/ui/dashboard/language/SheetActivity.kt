/*
 * Shows a bottom sheet that hosts one of three fragments, chosen by the intent action: a
 * permissions prompt, a language picker, or a single-language picker. The companion builds each
 * intent, with extras under fixed keys, and onCreate reads the action back. It then sizes the
 * window, commits the matching fragment into sheet_container and sets the keyboard mode. Each
 * intent is limited to this app's package, so only this activity can receive the private actions.
 * finish() decides the result the caller gets and plays the slide-out animation.
 */
package com.lorrovia.translate.ui.dashboard.language

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity
import com.lorrovia.translate.language.LanguageFragment
import com.lorrovia.translate.language.SingleLanguageFragment
import unnamed.ActivitySheetBinding
import unnamed.FloatSwitchTracker

class SheetActivity : BaseActivity() {

    /**
     * Stays 0 until showLanguageSheet reads the extra, which falls back to 1 when the extra is
     * absent.
     */
    private var languageType = 0

    /**
     * Set only for ACTION_LANGUAGE_SINGLE, where finish() then leaves any earlier result
     * untouched.
     */
    private var isSingleSelect = false

    companion object {

        private const val ACTION_LANGUAGE = "com.lorrovia.translate.ui.main.ACTION_LANGUAGE"

        const val ACTION_PERMISSION = "ACTION_PERMISSION"

        // 加单选的语言sheet类型
        private const val ACTION_LANGUAGE_SINGLE = "ACTION_LANGUAGE_SINGLE"
        /**
         * The extra keys below are read back by showSingleLanguageSheet; KEY_ENSURE carries the
         * disableTag value.
         */
        private const val KEY_LANGUAGE_LIST = "KEY_LANGUAGE_LIST"
        private const val KEY_RECENT_LIST = "KEY_RECENT_LIST"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_ENSURE = "KEY_ENSURE"

        @JvmStatic
        fun startActivityForLanguage(context: Context, languageType: Int, enabledAutoDetect: Boolean, filterLanguage: String?, requestCode: Int) {
            // NEW_TASK only for a non-Activity context (the intent adds it), else the result
            // would come back at once as RESULT_CANCELED.
            startActivityForLanguageIntent(context, languageType, enabledAutoDetect, filterLanguage).also {
                // An Activity context gets requestCode back in onActivityResult; any other context
                // starts the sheet without a result.
                if (context is Activity) {
                    context.startActivityForResult(it, requestCode)
                } else {
                    context.startActivity(it)
                }
            }
        }

        // 选择单语言（存在确认语言/确定键）
        @JvmStatic
        @JvmOverloads
        fun getIntentForSingleLanguage(context: Context, title: String, languages: ArrayList<String>, disableTag: Int? = null) =
            buildSingleLanguageIntent(context, title, languages, null, disableTag)

        /**
         * The extra names written here must match the ones showLanguageSheet reads.
         * recentLanguageList defaults to an empty list, so the receiver always finds a list.
         */
        @JvmStatic
        @JvmOverloads
        fun startActivityForLanguageIntent(
            context: Context,
            languageType: Int,
            enabledAutoDetect: Boolean = false,
            filterLanguage: String? = null,
            isMulti: Boolean = false,
            recentLanguageList: ArrayList<String> = arrayListOf()
        ): Intent {
            return Intent(context, SheetActivity::class.java).apply {
                action = ACTION_LANGUAGE
                setPackage(context.packageName)
                putExtra("EXTRA_LANGUAGE_TYPE", languageType)
                putExtra("EXTRA_ENABLED_AUTO_DETECT", enabledAutoDetect)
                putExtra("EXTRA_EXCLUDE_LANGUAGE_TAG", filterLanguage)
                putExtra("EXTRA_ENABLED_MULTI", isMulti)
                putStringArrayListExtra("EXTRA_RECENT_LANGUAGE_LIST", recentLanguageList)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        // The form the quick translate window and the chat screen call; fromGuide is not read.
        @JvmStatic
        fun createIntent(
            context: Context, languageType: Int, enabledAutoDetect: Boolean = false, filterLanguage: String? = null,
            isMulti: Boolean = false, fromGuide: Boolean = false
        ): Intent = startActivityForLanguageIntent(context, languageType, enabledAutoDetect, filterLanguage, isMulti)

        // The LIVE tab's two languages: type 3 (primary) and 4 (secondary).
        @JvmStatic
        fun languageIntent(context: Context, isPrimary: Boolean): Intent =
            startActivityForLanguageIntent(context, if (isPrimary) 3 else 4)

        /**
         * Gives the same intent as createPermissionIntent.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent = createPermissionIntent(context)

        /**
         * Carries only the action and package, with no extras and no NEW_TASK flag.
         */
        fun createPermissionIntent(context: Context): Intent {
            return Intent(context, SheetActivity::class.java).apply {
                action = ACTION_PERMISSION
                `package` = context.packageName
            }
        }

        // 选择单语言
        fun buildSingleLanguageIntent(
            context: Context, title: String, languages: ArrayList<String>, recentList: ArrayList<String>? = null, disableTag: Int? = null
        ): Intent = Intent(context, SheetActivity::class.java).apply {
            action = ACTION_LANGUAGE_SINGLE
            setPackage(context.packageName)
            putStringArrayListExtra(KEY_LANGUAGE_LIST, languages)
            if (recentList != null) {
                putStringArrayListExtra(KEY_RECENT_LIST, recentList)
            }
            putExtra(KEY_TITLE, title)
            // Only set when disableTag is non-null; the reader treats an absent or non-positive
            // tag as null.
            disableTag?.let { putExtra(KEY_ENSURE, it) }
        }
    }

    /**
     * commitAllowingStateLoss lets the commit go ahead even after the activity's state was saved,
     * where commit() would throw.
     */
    private fun commitPermission() {
        val permissionsFragment = PermissionsFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.sheet_container, permissionsFragment)
            .commitAllowingStateLoss()
    }

    override fun finish() {
        // For the language sheets the caller always gets RESULT_OK with null data, and this
        // replaces any result set earlier. Single-select leaves the result as it was, which is
        // RESULT_CANCELED if nothing set one.
        if (!isSingleSelect) setResult(RESULT_OK, null)
        super.finish()
        overridePendingTransition(0, R.anim.set_bottom_sheet_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The slide-in animation plays on entry; finish() plays the matching slide-out.
        overridePendingTransition(R.anim.set_bottom_sheet_slide_in, R.anim.set_bottom_sheet_slide_out)
        val binding = ActivitySheetBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // setContentView has already run, so the activity closes with its layout in place but with
        // no fragment and no window changes.
        if (ActivityManager.isUserAMonkey()) {
            // in monkey mode, return immediately
            finish()
            return
        }
        when (intent.action) {
            ACTION_PERMISSION -> {
                // Reassigning attributes applies the change: a full-width window pinned to the
                // bottom, as high as its content.
                window.attributes = window.attributes.apply {
                    gravity = Gravity.BOTTOM
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                // Container height is left alone here, so the sheet takes the permission
                // fragment's own height.
                commitPermission()
                FloatSwitchTracker.trackEvent(this, "MA_permission_dialog_show")
            }
            ACTION_LANGUAGE -> {
                // On a screen 2400 px high this is 1920.0, which becomes 1920 px after toInt().
                val sheetHeight = resources.displayMetrics.heightPixels * 0.8
                window.attributes = window.attributes.apply {
                    gravity = Gravity.BOTTOM
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                // The window wraps its content, so a fixed container height makes the sheet 80% of
                // the screen whatever the fragment holds.
                binding.sheetContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = sheetHeight.toInt()
                }
                showLanguageSheet()
            }
            ACTION_LANGUAGE_SINGLE -> {
                isSingleSelect = true
                val sheetHeight = resources.displayMetrics.heightPixels * 0.8
                window.attributes = window.attributes.apply {
                    gravity = Gravity.BOTTOM
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                binding.sheetContainer.updateLayoutParams<ViewGroup.LayoutParams> {
                    height = sheetHeight.toInt()
                }
                showSingleLanguageSheet()
            }
        }
        // Runs for every action, including an unknown one that commits no fragment. The keyboard
        // starts hidden, and the window is not resized when it shows.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

    }

    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(
            window, window.decorView
        ).apply {
            // Hide status bar
            hide(WindowInsetsCompat.Type.statusBars())
            // Configure the behavior of the hidden system bars
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun showLanguageSheet() {
        languageType = intent.getIntExtra("EXTRA_LANGUAGE_TYPE", 1)
        val enabledAutoDetect =
            intent.getBooleanExtra("EXTRA_ENABLED_AUTO_DETECT", false)
        val recentList =
            intent.getStringArrayListExtra("EXTRA_RECENT_LANGUAGE_LIST") ?: arrayListOf()
        val excludeTag = intent.getStringExtra("EXTRA_EXCLUDE_LANGUAGE_TAG")
        val enabledMulti = intent.getBooleanExtra("EXTRA_ENABLED_MULTI", false)
        // excludeTag may be null; the other values always have defaults.
        val fragment = LanguageFragment.newInstance(languageType, enabledAutoDetect, excludeTag, recentList, enabledMulti)
        supportFragmentManager.beginTransaction().replace(R.id.sheet_container, fragment).commit()
    }

    private fun showSingleLanguageSheet() {
        // If the list is missing or empty, or the title is missing, no fragment is committed and
        // the sheet shows an empty container.
        val languageList = intent.getStringArrayListExtra(KEY_LANGUAGE_LIST) ?: return
        val recentList = intent.getStringArrayListExtra(KEY_RECENT_LIST)
        if (languageList.isEmpty()) {
            return
        }
        val title = intent.getStringExtra(KEY_TITLE) ?: return
        val disableTag = intent.getIntExtra(KEY_ENSURE, 0)
        // A tag of 0 means the extra was not set, so only positive values reach the fragment, and
        // anything else becomes null. For example, a stored 2 passes 2, and a missing tag passes
        // null.
        val fragment = SingleLanguageFragment.newInstance(title, languageList, recentList, if (disableTag > 0) disableTag else null)
        supportFragmentManager.beginTransaction().replace(R.id.sheet_container, fragment).commit()
    }
}
