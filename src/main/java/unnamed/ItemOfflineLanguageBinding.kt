/*
 * Binds the offline manager's language row. inflate builds the row's view tree, and bind looks up
 * its title, state icon and progress bar by id, so holders use typed fields instead of repeated
 * lookups.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/item_offline_language.xml (a language row of the offline manager). */
class ItemOfflineLanguageBinding private constructor(
    private val rootView: View,
    val tvTitle: TextView,
    val ivState: ImageView,
    val progressBar: ProgressBar
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemOfflineLanguageBinding {
            // Passing parent gives the root layout params, while false keeps it detached until the
            // next line adds it.
            val root = inflater.inflate(R.layout.item_offline_language, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Each lookup throws IllegalArgumentException if its id is missing, so a layout without
         * these views fails here.
         */
        @JvmStatic
        fun bind(root: View): ItemOfflineLanguageBinding = ItemOfflineLanguageBinding(
            root,
            ViewCompat.requireViewById(root, R.id.tv_title),
            ViewCompat.requireViewById(root, R.id.iv_state),
            ViewCompat.requireViewById(root, R.id.progress_bar)
        )
    }
}
