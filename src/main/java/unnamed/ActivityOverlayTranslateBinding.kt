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

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityOverlayTranslateBinding =
            bind(inflater.inflate(R.layout.activity_overlay_translate, null, false))

        @JvmStatic
        fun bind(view: View): ActivityOverlayTranslateBinding = ActivityOverlayTranslateBinding(
            view as FrameLayout,
            view.requireViewById(R.id.first_title_language_name),
            view.requireViewById(R.id.second_title_language_name),
            view.requireViewById(R.id.first_title_language_click),
            view.requireViewById(R.id.second_title_language_click),
            view.requireViewById(R.id.close_click),
            view.requireViewById(R.id.content_card),
            view.requireViewById(R.id.input_group),
            view.requireViewById(R.id.input_card),
            view.requireViewById(R.id.input_edit),
            view.requireViewById(R.id.input_voice),
            view.requireViewById(R.id.input_voice_lottie),
            view.requireViewById(R.id.input_voice_click),
            view.requireViewById(R.id.source_language_name),
            view.requireViewById(R.id.source_text),
            view.requireViewById(R.id.source_play),
            view.requireViewById(R.id.source_play_click),
            view.requireViewById(R.id.source_copy),
            view.requireViewById(R.id.source_copy_click),
            view.requireViewById(R.id.source_enlarge),
            view.requireViewById(R.id.source_enlarge_click),
            view.requireViewById(R.id.progress),
            view.requireViewById(R.id.progress_done),
            view.requireViewById(R.id.target_language_name),
            view.requireViewById(R.id.target_text),
            view.requireViewById(R.id.target_play),
            view.requireViewById(R.id.target_play_click),
            view.requireViewById(R.id.target_copy),
            view.requireViewById(R.id.target_copy_click),
            view.requireViewById(R.id.target_enlarge),
            view.requireViewById(R.id.target_enlarge_click),
            view.requireViewById(R.id.net_error_stub),
        )
    }
}
