/*
 * Click handler usable as () -> Unit: it logs an analytics event with the context, then passes the
 * stored text to onTranslate.
 */
package unnamed

import android.content.Context

class ChatTranslateClick(
    private val context: Context,
    private val onTranslate: (String) -> Unit,
    private val text: String
) : Function0<Unit> {
    override fun invoke() = trackAndInvoke()

    fun trackAndInvoke() {
        Analytics.logEvent(context, "MA_chat_translate_click")
        onTranslate(text)
    }
}
