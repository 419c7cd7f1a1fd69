package unnamed

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import com.lorrovia.dictionary.translate.R

/**
 * The send icon of the chat's input row.
 */
class SendIconContent(
    private val textProvider: () -> CharSequence
) {
    @Composable
    fun drawIcon() {
        // Dimmed while there is no text to send.
        val alpha = if (textProvider().length == 0) 0.6f else 1f
        // The text is read on every call, so the icon dims again as soon as the text is
        // emptied.
        Image(
            painter = painterResource(R.drawable.ic_dictionary_send),
            contentDescription = null,
            modifier = Modifier.alpha(alpha)
        )
    }

    @Composable
    operator fun invoke() = drawIcon()
}
