/*
 * Binds LanguageFragment's screen. inflate builds the view tree, and bind resolves the
 * multi-select button, the selected-index and source/target labels, the search input and the two
 * language lists into typed fields. A caller inflates once, keeps the binding and reaches views
 * through it; getRoot gives the view the fragment returns.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/lang_fragment_language_v3.xml (LanguageFragment). */
class LanguageBinding private constructor(
    private val rootView: View,
    val btnMulti: ImageView,
    val tvSelectedIndex: TextView,
    val tvSourceLanguage: TextView,
    val tvTargetLanguage: TextView,
    val etInput: EditText,
    val recyclerViewSource: RecyclerView,
    val recyclerViewTarget: RecyclerView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): LanguageBinding {
            // attachToParent stays false here so parent only supplies layout params, and the
            // adding, if asked for, happens below.
            val root = inflater.inflate(R.layout.lang_fragment_language_v3, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Every id must exist in the layout, since requireViewById throws when a view is missing.
         */
        @JvmStatic
        fun bind(root: View): LanguageBinding = LanguageBinding(
            root,
            ViewCompat.requireViewById(root, R.id.btn_multi),
            ViewCompat.requireViewById(root, R.id.tv_selected_index),
            ViewCompat.requireViewById(root, R.id.tv_source_language),
            ViewCompat.requireViewById(root, R.id.tv_target_language),
            ViewCompat.requireViewById(root, R.id.et_input),
            ViewCompat.requireViewById(root, R.id.recycler_view_source),
            ViewCompat.requireViewById(root, R.id.recycler_view_target)
        )
    }
}
