/*
 * Exposes the speech recognition screen's views: a failure text, a content group with a progress
 * bar, the recognized and translated texts, and four action views for copy, share, speak and
 * restart. inflate creates the tree without a parent and passes it to bind.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBinding
import com.lorrovia.dictionary.translate.R

/** View binding of layout/activity_recognize_speech. */
class ActivityRecognizeSpeechBinding private constructor(
    private val rootView: FrameLayout,
    val tvFailure: TextView,
    val groupContent: View,
    val progressBar: ProgressBar,
    val tvResult: TextView,
    val tvTranslation: TextView,
    val btnCopy: View,
    val btnShare: View,
    val btnSpeak: View,
    val btnRestart: View,
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityRecognizeSpeechBinding {
            // The cast fails at once if the layout's root changes type, before any child lookup in
            // bind.
            val root = inflater.inflate(R.layout.activity_recognize_speech, null, false) as FrameLayout
            return bind(root)
        }

        /**
         * The four buttons are typed as plain View, so the layout can use any view type for them
         * without this binding changing.
         */
        @JvmStatic
        fun bind(view: View): ActivityRecognizeSpeechBinding = ActivityRecognizeSpeechBinding(
            view as FrameLayout,
            ViewCompat.requireViewById(view, R.id.tv_failure),
            ViewCompat.requireViewById(view, R.id.group_content),
            ViewCompat.requireViewById(view, R.id.progress_bar),
            ViewCompat.requireViewById(view, R.id.tv_result),
            ViewCompat.requireViewById(view, R.id.tv_translation),
            ViewCompat.requireViewById(view, R.id.btn_copy),
            ViewCompat.requireViewById(view, R.id.btn_share),
            ViewCompat.requireViewById(view, R.id.btn_speak),
            ViewCompat.requireViewById(view, R.id.btn_restart),
        )
    }
}
