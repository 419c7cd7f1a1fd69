package unnamed

import com.lorrovia.media.projection.ui.MultiViewItem

/**
 * Progress of a screen re-translation: loading, the translated boxes, and the end.
 */
interface TranslateCallbacks {
    fun onLoading()

    fun onResult(translateDone: Boolean, nodes: ArrayList<MultiViewItem>?)

    fun onFinish()

    // The translators' names for onLoading and onFinish.
    fun onStart() = onLoading()

    fun onCancelled() = onFinish()
}
