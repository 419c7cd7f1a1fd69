/*
 * Binds the welcome layout, whose FrameLayout root holds one named view, the slogan text.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_welcome. */
class ActivityWelcomeBinding private constructor(
    private val rootView: FrameLayout,
    val slogan: TextView,
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWelcomeBinding {
            // Inflated without a parent; the cast matches the FrameLayout type that getRoot
            // returns.
            val root = inflater.inflate(R.layout.activity_welcome, null, false) as FrameLayout
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ActivityWelcomeBinding =
            ActivityWelcomeBinding(view as FrameLayout, ViewCompat.requireViewById(view, R.id.slogan))
    }
}
