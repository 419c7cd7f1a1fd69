/*
 * Binds a guide layout with a back icon, a continue button, a tip text and a Lottie animation
 * view; inflate creates the view tree and bind finds each child by id after checking that the root
 * is a LinearLayout.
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
import com.airbnb.lottie.LottieAnimationView
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_user_guide_allow_success. */
class ActivityUserGuideAllowSuccessBinding private constructor(
    private val rootView: LinearLayout,
    val backButton: ImageView,
    val letsGoButton: Button,
    val tipText: TextView,
    val lottieView: LottieAnimationView,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityUserGuideAllowSuccessBinding =
            bind(inflater.inflate(R.layout.activity_user_guide_allow_success, null, false))

        /**
         * Each lookup uses requireViewById, which throws IllegalArgumentException on a missing id
         * instead of leaving a null field to fail later.
         */
        @JvmStatic
        fun bind(view: View): ActivityUserGuideAllowSuccessBinding = ActivityUserGuideAllowSuccessBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.back_button),
            ViewCompat.requireViewById(view, R.id.lets_go_button),
            ViewCompat.requireViewById(view, R.id.tip_text),
            ViewCompat.requireViewById(view, R.id.lottie_view),
        )
    }
}
