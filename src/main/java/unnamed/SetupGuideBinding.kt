/*
 * View binding for the setup guide layout. inflate creates the layout without a parent. bind finds
 * the authorize, skip, policy and lockscreen views by id and keeps them as typed fields, so
 * callers never call findViewById themselves.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/setup_guide. */
class SetupGuideBinding private constructor(
    private val rootView: LinearLayout,
    val authorizeButton: TextView,
    val skipButton: TextView,
    val policyText: TextView,
    val lockscreenSwitch: CompoundButton,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SetupGuideBinding {
            // The layout is inflated with no parent and not attached, so the caller must put the
            // returned root into a window or view itself.
            val root = inflater.inflate(R.layout.setup_guide, null, false) as LinearLayout
            return bind(root)
        }

        /**
         * Fails at once if view is not a LinearLayout or any of the four ids is absent, because
         * requireViewById throws rather than returning null.
         */
        @JvmStatic
        fun bind(view: View): SetupGuideBinding = SetupGuideBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.authorize_button),
            ViewCompat.requireViewById(view, R.id.skip_button),
            ViewCompat.requireViewById(view, R.id.policy_text),
            ViewCompat.requireViewById(view, R.id.lockscreen_switch),
        )
    }
}
