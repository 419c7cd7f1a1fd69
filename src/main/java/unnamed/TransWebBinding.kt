/*
 * Binds the views of the web translation page to typed fields, so the page never looks them up
 * itself. inflate builds the view tree detached, adds it to the parent only when asked, then hands
 * it to bind. bind first binds the nested title bar through Title.bind, then looks up every other
 * id under the root. Every lookup uses requireViewById, so a missing id throws while binding
 * instead of leaving a null field.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/trans_web.xml (TransWebFragment), with the included title bar. */
class TransWebBinding private constructor(
    private val rootView: View,
    val title: Title,
    val webView: WebView,
    val progress: ProgressBar,
    val netErrorStub: ViewStub,
    val optionBack: View,
    val optionBackIcon: ImageView,
    val optionForward: View,
    val optionForwardIcon: ImageView,
    val optionShare: View,
    val optionLanguage: View
) : ViewBinding {

    override fun getRoot(): View = rootView

    /** Binding of layout/trans_web_title.xml; its root is a ConstraintLayout. */
    class Title private constructor(
        private val rootView: View,
        val backButton: View,
        val backIcon: ImageView,
        val refreshButton: View,
        val refreshIcon: ImageView,
        val titleText: TextView
    ) : ViewBinding {

        override fun getRoot(): View = rootView

        companion object {
            /**
             * Title.bind expects the title bar's own root, the view with id title, not the whole
             * page's root.
             */
            @JvmStatic
            fun bind(root: View): Title = Title(
                root,
                ViewCompat.requireViewById(root, R.id.back_button),
                ViewCompat.requireViewById(root, R.id.back_icon),
                ViewCompat.requireViewById(root, R.id.refresh_button),
                ViewCompat.requireViewById(root, R.id.refresh_icon),
                ViewCompat.requireViewById(root, R.id.title_text)
            )
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): TransWebBinding {
            // attachToParent is false here so inflate returns the layout root itself rather than
            // the parent; attaching is done by hand below.
            val root = inflater.inflate(R.layout.trans_web, parent, false)
            // With a null parent, attachToParent has no effect and the view stays detached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * bind also works on a tree inflated elsewhere, for example a fragment's view, as long as
         * every id below is present.
         */
        @JvmStatic
        fun bind(root: View): TransWebBinding = TransWebBinding(
            root,
            Title.bind(ViewCompat.requireViewById(root, R.id.title)),
            ViewCompat.requireViewById(root, R.id.web_view),
            ViewCompat.requireViewById(root, R.id.progress),
            ViewCompat.requireViewById(root, R.id.net_error_stub),
            ViewCompat.requireViewById(root, R.id.option_back),
            ViewCompat.requireViewById(root, R.id.option_back_icon),
            ViewCompat.requireViewById(root, R.id.option_forward),
            ViewCompat.requireViewById(root, R.id.option_forward_icon),
            ViewCompat.requireViewById(root, R.id.option_share),
            ViewCompat.requireViewById(root, R.id.option_language)
        )
    }
}
