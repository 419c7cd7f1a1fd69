/*
 * Holds typed references to the views of the translation result layout, so the result screen can
 * reach each one without looking it up again. inflate creates the layout and passes its root to
 * bind. bind finds each view by id once and builds the binding. The toolbar's views go through
 * their own nested binding, which is rooted at the toolbar view. A missing id makes bind throw, so
 * no field is ever left null.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.lorrovia.dictionary.translate.R

/** View binding of layout/dictionary_result.xml (DictionaryTranslateResultActivity). */
class DictionaryResultBinding private constructor(
    private val rootView: View,
    val adContainer: FrameLayout,
    val toolbar: DictionaryResultToolbarBinding,
    val scrollView: ScrollView,
    val sourceLanguageLabel: TextView,
    val wordGroup: View,
    val sourceTextView: TextView,
    val sourcePlayButton: View,
    val sourcePlayIcon: ImageView,
    val sourceCopyButton: View,
    val translationContainer: View,
    val targetLanguageLabel: TextView,
    val targetTextView: TextView,
    val targetPlayButton: View,
    val targetPlayIcon: ImageView,
    val targetCopyButton: View,
    val targetCopyIcon: ImageView,
    val loadingMask: View,
    val loadingIndicator: LinearProgressIndicator,
    val netStub: ViewStub,
    val egGroup: View,
    val egGroupSynonyms: View,
    val egSynonymsLayout: View,
    val synonymsText: TextView,
    val egDefinitionsLayout: TextView,
    val wikiLayout: View,
    val wikiCard: View,
    val wikiText: TextView,
    val functionGroup: View,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): DictionaryResultBinding {
            // attachToRoot is false, but the parent is still used to build the root's layout
            // params, so the XML width and height apply. Attaching by hand below means bind always
            // gets the inflated root; passing true would have returned the parent instead.
            val root = inflater.inflate(R.layout.dictionary_result, parent, false)
            // If attachToParent is true but there is no parent, the view is simply left
            // unattached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Also works on a view inflated elsewhere; every lookup searches only root's subtree.
         */
        @JvmStatic
        fun bind(root: View): DictionaryResultBinding {
            // requireViewById throws IllegalArgumentException when an id is absent, so a layout
            // without one of these views fails here. T is inferred from the constructor parameter
            // each call fills.
            fun <T : View> find(id: Int): T = ViewCompat.requireViewById(root, id)
            // Arguments are positional and must follow the constructor's order. Swapping two
            // arguments of the same view type would still compile but bind the wrong views. The
            // toolbar view becomes the root of DictionaryResultToolbarBinding, whose ids are
            // searched only beneath it.
            return DictionaryResultBinding(
                root,
                find(R.id.ad_container),
                DictionaryResultToolbarBinding.bind(find(R.id.toolbar)),
                find(R.id.scroll_view),
                find(R.id.source_language_label),
                find(R.id.word_group),
                find(R.id.source_text_view),
                find(R.id.source_play_button),
                find(R.id.source_play_icon),
                find(R.id.source_copy_button),
                find(R.id.translation_container),
                find(R.id.target_language_label),
                find(R.id.target_text),
                find(R.id.target_play_button),
                find(R.id.target_play_icon),
                find(R.id.target_copy_button),
                find(R.id.target_copy_icon),
                find(R.id.loading_mask),
                find(R.id.loading_indicator),
                find(R.id.net_stub),
                find(R.id.eg_group),
                find(R.id.eg_group_synonyms),
                find(R.id.eg_synonyms_layout),
                find(R.id.synonyms_text),
                find(R.id.eg_definitions_layout),
                find(R.id.wiki_layout),
                find(R.id.wiki_card),
                find(R.id.wiki_text),
                find(R.id.function_group),
            )
        }
    }
}

/** View binding of layout/dictionary_result_toolbar.xml; its root is the toolbar container. */
class DictionaryResultToolbarBinding private constructor(
    private val rootView: View,
    val toolbarContainer: View,
    val backButton: View,
    val favoriteButton: View,
    val favoriteIcon: ImageView,
    val shareButton: View,
    val shareIcon: ImageView,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The root is passed twice, as the binding root and as toolbarContainer, so both fields
         * are the same view. Each child lookup throws IllegalArgumentException if its id is absent
         * under root.
         */
        @JvmStatic
        fun bind(root: View): DictionaryResultToolbarBinding = DictionaryResultToolbarBinding(
            root,
            root,
            ViewCompat.requireViewById(root, R.id.back_button),
            ViewCompat.requireViewById(root, R.id.favorite_button),
            ViewCompat.requireViewById(root, R.id.favorite_icon),
            ViewCompat.requireViewById(root, R.id.share_button),
            ViewCompat.requireViewById(root, R.id.share_icon),
        )
    }
}
