/*
 * Binds the web translation activity layout, exposing one FrameLayout container for content placed
 * at runtime; inflate builds the view and bind finds the container by id.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_trans_web.xml (TransWebActivity, which holds TransWebFragment). */
class ActivityTransWebBinding private constructor(
    private val rootView: View,
    val container: FrameLayout
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityTransWebBinding {
            // When a parent is passed it provides layout params for the root, even though with the
            // default attachToParent false the view is not added to it.
            val root = inflater.inflate(R.layout.activity_trans_web, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): ActivityTransWebBinding = ActivityTransWebBinding(
            root,
            ViewCompat.requireViewById(root, R.id.container)
        )
    }
}
