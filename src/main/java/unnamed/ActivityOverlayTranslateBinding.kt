/*
 * Gives the overlay translation screen typed access to its views: the two title language labels
 * and their tap areas, the close area, the input card with its edit text, voice icon, Lottie
 * animation and voice tap area, then a source row and a target row that each have a language name,
 * text, and play, copy and enlarge icons with separate click views, plus two progress bars and a
 * stub for the network error view. inflate builds the tree with no parent and hands it to bind,
 * which looks each view up by id once.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_overlay_translate. */
class ActivityOverlayTranslateBinding private constructor(
    private val rootView: FrameLayout,
    val firstTitleLanguageName: TextView,
    val secondTitleLanguageName: TextView,
    val firstTitleLanguageClick: FrameLayout,
    val secondTitleLanguageClick: FrameLayout,
    val closeClick: FrameLayout,
    val contentCard: LinearLayout,
    val inputGroup: LinearLayout,
    val inputCard: FrameLayout,
    val inputEdit: EditText,
    val inputVoice: ImageView,
    val inputVoiceLottie: LottieAnimationView,
    val inputVoiceClick: View,
    val sourceLanguageName: TextView,
    val sourceText: TextView,
    val sourcePlay: ImageView,
    val sourcePlayClick: View,
    val sourceCopy: ImageView,
    val sourceCopyClick: View,
    val sourceEnlarge: ImageView,
    val sourceEnlargeClick: View,
    val progress: ProgressBar,
    val progressDone: ProgressBar,
    val targetLanguageName: TextView,
    val targetText: TextView,
    val targetPlay: ImageView,
    val targetPlayClick: View,
    val targetCopy: ImageView,
    val targetCopyClick: View,
    val targetEnlarge: ImageView,
    val targetEnlargeClick: View,
    val netErrorStub: ViewStub,
) : ViewBinding {

    /**
     * Typed as FrameLayout, matching the cast in bind, so callers can use FrameLayout methods
     * without casting.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * Inflates with a null parent, so the layout_ attributes on the XML root are not turned
         * into layout params until the view is added to a container.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityOverlayTranslateBinding =
            bind(inflater.inflate(R.layout.activity_overlay_translate, null, false))

        /**
         * Constructor arguments follow the field order exactly, so adding a view means adding a
         * field and a lookup at the same position; where neighbours share a type, such as the many
         * TextView and View fields, a misplaced lookup compiles and silently swaps views. The stub
         * is kept as the ViewStub itself, and an inflated ViewStub leaves the tree, so this field
         * keeps pointing at the removed stub.
         */
        @JvmStatic
        fun bind(view: View): ActivityOverlayTranslateBinding = ActivityOverlayTranslateBinding(
            view as FrameLayout,
            ViewCompat.requireViewById(view, R.id.first_title_language_name),
            ViewCompat.requireViewById(view, R.id.second_title_language_name),
            ViewCompat.requireViewById(view, R.id.first_title_language_click),
            ViewCompat.requireViewById(view, R.id.second_title_language_click),
            ViewCompat.requireViewById(view, R.id.close_click),
            ViewCompat.requireViewById(view, R.id.content_card),
            ViewCompat.requireViewById(view, R.id.input_group),
            ViewCompat.requireViewById(view, R.id.input_card),
            ViewCompat.requireViewById(view, R.id.input_edit),
            ViewCompat.requireViewById(view, R.id.input_voice),
            ViewCompat.requireViewById(view, R.id.input_voice_lottie),
            ViewCompat.requireViewById(view, R.id.input_voice_click),
            ViewCompat.requireViewById(view, R.id.source_language_name),
            ViewCompat.requireViewById(view, R.id.source_text),
            ViewCompat.requireViewById(view, R.id.source_play),
            ViewCompat.requireViewById(view, R.id.source_play_click),
            ViewCompat.requireViewById(view, R.id.source_copy),
            ViewCompat.requireViewById(view, R.id.source_copy_click),
            ViewCompat.requireViewById(view, R.id.source_enlarge),
            ViewCompat.requireViewById(view, R.id.source_enlarge_click),
            ViewCompat.requireViewById(view, R.id.progress),
            ViewCompat.requireViewById(view, R.id.progress_done),
            ViewCompat.requireViewById(view, R.id.target_language_name),
            ViewCompat.requireViewById(view, R.id.target_text),
            ViewCompat.requireViewById(view, R.id.target_play),
            ViewCompat.requireViewById(view, R.id.target_play_click),
            ViewCompat.requireViewById(view, R.id.target_copy),
            ViewCompat.requireViewById(view, R.id.target_copy_click),
            ViewCompat.requireViewById(view, R.id.target_enlarge),
            ViewCompat.requireViewById(view, R.id.target_enlarge_click),
            ViewCompat.requireViewById(view, R.id.net_error_stub),
        )
    }
}
