/*
 * Binds the privacy layout: inflate creates the root view and hands it to bind, which finds the
 * text view by id and wraps both.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/privacy.xml (PrivacyActivity). */
class PrivacyBinding private constructor(
    private val rootView: View,
    val text: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): PrivacyBinding {
            val root = inflater.inflate(R.layout.privacy, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * requireViewById throws if the layout lacks the text id, so bind fails instead of holding
         * a null view.
         */
        @JvmStatic
        fun bind(root: View): PrivacyBinding = PrivacyBinding(
            root,
            ViewCompat.requireViewById(root, R.id.text)
        )
    }
}
