/*
 * Binds a guide layout holding a tip text and two buttons, deny and allow; bind finds all three by
 * id under a LinearLayout root.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_user_guide. */
class ActivityUserGuideBinding private constructor(
    private val rootView: LinearLayout,
    val tvTip: TextView,
    val btnDeny: Button,
    val btnAllow: Button,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityUserGuideBinding =
            bind(inflater.inflate(R.layout.activity_user_guide, null, false))

        /**
         * The root must be a LinearLayout or the cast throws ClassCastException before any button
         * is looked up.
         */
        @JvmStatic
        fun bind(view: View): ActivityUserGuideBinding = ActivityUserGuideBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.tv_tip),
            ViewCompat.requireViewById(view, R.id.btn_deny),
            ViewCompat.requireViewById(view, R.id.btn_allow),
        )
    }
}
