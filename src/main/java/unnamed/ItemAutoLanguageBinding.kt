/*
 * Inflates or binds the language section label layout, keeping its root view and title text view.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/item_auto_language.xml (a section label of the offline manager). */
class ItemAutoLanguageBinding private constructor(
    private val rootView: View,
    val tvTitle: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemAutoLanguageBinding {
            // attachToRoot is false so that bind receives the root view rather than the parent;
            // the parent only supplies layout params.
            val root = inflater.inflate(R.layout.item_auto_language, parent, false)
            // If attachToParent is true but parent is null, the view stays unattached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * requireViewById throws IllegalArgumentException if tv_title is missing under root.
         */
        @JvmStatic
        fun bind(root: View): ItemAutoLanguageBinding = ItemAutoLanguageBinding(
            root,
            ViewCompat.requireViewById(root, R.id.tv_title)
        )
    }
}
