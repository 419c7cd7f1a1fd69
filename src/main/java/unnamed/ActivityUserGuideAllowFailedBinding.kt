/*
 * Binds a guide layout with a title, a first-step tip text, a close icon and a continue button;
 * inflate makes the tree with no parent and bind looks each view up by id under a LinearLayout
 * root.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_user_guide_allow_failed. */
class ActivityUserGuideAllowFailedBinding private constructor(
    private val rootView: LinearLayout,
    val titleText: TextView,
    val step1TipText: TextView,
    val closeButton: ImageView,
    val continueButton: Button,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * No parent is passed, so the root is returned detached and must be added to a window or
         * container by the caller.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityUserGuideAllowFailedBinding =
            bind(inflater.inflate(R.layout.activity_user_guide_allow_failed, null, false))

        @JvmStatic
        fun bind(view: View): ActivityUserGuideAllowFailedBinding = ActivityUserGuideAllowFailedBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.title_text),
            ViewCompat.requireViewById(view, R.id.step1_tip_text),
            ViewCompat.requireViewById(view, R.id.close_button),
            ViewCompat.requireViewById(view, R.id.continue_button),
        )
    }
}
