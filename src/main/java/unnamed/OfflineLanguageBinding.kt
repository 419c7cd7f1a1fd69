/*
 * Binds the offline-language layout: inflate creates the root view and hands it to bind, which
 * looks up the recycler view by id and wraps both.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/fragment_offline_language.xml (OfflineLanguageFragment). */
class OfflineLanguageBinding private constructor(
    private val rootView: View,
    val offlineRecyclerView: RecyclerView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): OfflineLanguageBinding {
            // The inflater never attaches the view itself, so a parent only supplies layout params
            // here.
            val root = inflater.inflate(R.layout.fragment_offline_language, parent, false)
            // Attaching happens only when attachToParent is set; with a null parent it does
            // nothing.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): OfflineLanguageBinding = OfflineLanguageBinding(
            root,
            ViewCompat.requireViewById(root, R.id.offline_recycler_view)
        )
    }
}
