/*
 * Binds the toolbar and web view of the web page layout to typed fields. inflate builds the tree
 * detached and adds it to the parent only when asked. bind looks up each id with requireViewById,
 * which throws if one is missing.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/web.xml (WebActivity). */
class WebBinding private constructor(
    private val rootView: View,
    val toolbar: Toolbar,
    val webView: WebView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): WebBinding {
            // attachToParent is false here so inflate returns the layout root itself; attaching is
            // done by hand on the next line.
            val root = inflater.inflate(R.layout.web, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): WebBinding = WebBinding(
            root,
            ViewCompat.requireViewById(root, R.id.toolbar),
            ViewCompat.requireViewById(root, R.id.web_view)
        )
    }
}
