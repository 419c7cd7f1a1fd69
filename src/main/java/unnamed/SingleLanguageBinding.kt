/*
 * View binding for the single-language picker layout. inflate creates the root and can attach it
 * to a parent. bind finds the title, search field, list and confirm views by id.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/lang_fragment_single_language.xml (SingleLanguageFragment). */
class SingleLanguageBinding private constructor(
    private val rootView: View,
    val titleTxt: TextView,
    val searchEdit: EditText,
    val recycler: RecyclerView,
    val ensureClick: View,
    val ensure: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): SingleLanguageBinding {
            // Inflated with attachToParent false, so the returned view is the layout's own root,
            // which still gets layout params from parent. It is added by hand on the next line
            // when asked.
            val root = inflater.inflate(R.layout.lang_fragment_single_language, parent, false)
            // With attachToParent true but a null parent, nothing is attached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * requireViewById throws when an id is absent, so a layout missing any of the five views
         * fails here rather than later.
         */
        @JvmStatic
        fun bind(root: View): SingleLanguageBinding = SingleLanguageBinding(
            root,
            ViewCompat.requireViewById(root, R.id.title_txt),
            ViewCompat.requireViewById(root, R.id.search_edit),
            ViewCompat.requireViewById(root, R.id.recycler),
            ViewCompat.requireViewById(root, R.id.ensure_click),
            ViewCompat.requireViewById(root, R.id.ensure)
        )
    }
}
