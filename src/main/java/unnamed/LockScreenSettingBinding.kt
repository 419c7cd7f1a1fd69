/*
 * Binds the lock-screen settings screen. inflate builds the view tree, and bind resolves its
 * switch row, learned-words summary and list into typed fields. The toolbar is an included layout,
 * so bind hands its view to LockScreenSettingToolbarBinding.bind, which resolves the back button,
 * action text, icon and title inside it. Callers keep the outer binding and reach the toolbar
 * through its toolbar field.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/lock_screen_setting.xml (LockScreenSettingActivity). */
class LockScreenSettingBinding private constructor(
    private val rootView: View,
    val toolbar: LockScreenSettingToolbarBinding,
    val lockScreenItem: View,
    val lockScreenSwitch: CompoundButton,
    val learnedContainer: View,
    val statusImage: ImageView,
    val countText: TextView,
    val statusText: TextView,
    val recyclerView: RecyclerView,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LockScreenSettingBinding {
            // attachToParent stays false here so parent only supplies layout params; the optional
            // add happens on the next line.
            val root = inflater.inflate(R.layout.lock_screen_setting, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each requireViewById throws if its id is missing, so bind fails at once on a layout that
         * lacks a view.
         */
        @JvmStatic
        fun bind(root: View): LockScreenSettingBinding = LockScreenSettingBinding(
            root,
            LockScreenSettingToolbarBinding.bind(ViewCompat.requireViewById(root, R.id.toolbar)),
            ViewCompat.requireViewById(root, R.id.lock_screen_item),
            ViewCompat.requireViewById(root, R.id.lock_screen_switch),
            ViewCompat.requireViewById(root, R.id.learned_container),
            ViewCompat.requireViewById(root, R.id.status_image),
            ViewCompat.requireViewById(root, R.id.count_text),
            ViewCompat.requireViewById(root, R.id.status_text),
            ViewCompat.requireViewById(root, R.id.recycler_view),
        )
    }
}

/** View binding of layout/lock_screen_setting_toolbar.xml. */
class LockScreenSettingToolbarBinding private constructor(
    private val rootView: View,
    val backButton: ImageView,
    val actionButton: TextView,
    val actionIcon: ImageView,
    val title: TextView,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Ids are looked up only within the toolbar's own view tree, so same-named views elsewhere
         * on the screen are not picked up.
         */
        @JvmStatic
        fun bind(root: View): LockScreenSettingToolbarBinding = LockScreenSettingToolbarBinding(
            root,
            ViewCompat.requireViewById(root, R.id.back_button),
            ViewCompat.requireViewById(root, R.id.action_button),
            ViewCompat.requireViewById(root, R.id.action_icon),
            ViewCompat.requireViewById(root, R.id.title),
        )
    }
}
