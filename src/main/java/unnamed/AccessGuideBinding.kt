/*
 * Holds typed references to the root LinearLayout, the Lottie animation view and the hint text of
 * the access_guide layout, each found once when the binding is built.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.lorrovia.dictionary.translate.R

/** View binding of layout/access_guide. */
class AccessGuideBinding private constructor(
    private val rootView: LinearLayout,
    val animationView: LottieAnimationView,
    val hintText: TextView,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AccessGuideBinding {
            // Inflated with no parent, so the root gets no layout params until a caller adds it to
            // a container.
            val root = inflater.inflate(R.layout.access_guide, null, false) as LinearLayout
            return bind(root)
        }

        /**
         * requireViewById throws if an id is missing, and the cast throws if the root is not a
         * LinearLayout.
         */
        @JvmStatic
        fun bind(view: View): AccessGuideBinding = AccessGuideBinding(
            view as LinearLayout,
            ViewCompat.requireViewById(view, R.id.animation_view),
            ViewCompat.requireViewById(view, R.id.hint_text),
        )
    }
}
