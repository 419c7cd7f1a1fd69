/*
 * Inflates the floating bubble's layout and keeps its root container together with the state icon,
 * the loading icon and the loading view.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.lorrovia.overlay.view.FloatingContainer

/** View binding of layout_floating: the floating bubble. */
class FloatingBinding private constructor(
    private val rootView: FloatingContainer,
    val stateIcon: ImageView,
    val loadingIcon: ImageView,
    val loading: View
) : ViewBinding {

    override fun getRoot(): FloatingContainer = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): FloatingBinding {
            // No parent is given, so the root comes back unattached for the caller to add. The
            // cast needs the layout's root to be a FloatingContainer.
            val root = inflater.inflate(R.layout.layout_floating, null) as FloatingContainer
            // Each !! throws during inflate if its id is missing.
            return FloatingBinding(
                root,
                root.findViewById(R.id.state_icon)!!,
                root.findViewById(R.id.loading_icon)!!,
                root.findViewById(R.id.loading)!!
            )
        }
    }
}
