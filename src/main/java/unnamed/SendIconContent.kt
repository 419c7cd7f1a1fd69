package unnamed

import com.lorrovia.dictionary.translate.R

class SendIconContent(
    private val textProvider: () -> CharSequence
) : (ah0, Int) -> Unit {
    override fun invoke(composer: ah0, index: Int) {
        // Skips the body through C() when the masked index equals 2 and s() is true. For example,
        // index 2 skips, but 3 runs.
        if ((index and 0xb == 2) && composer.s()) {
            composer.C()
        } else {
            if (ch0.I()) ch0.T(
                382547294,
                index,
                -1,
                "com.lorrovia.translate.ui.main.screen.InputRow.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:1068)"
            )

            // Dimmed while there is no text to send.
            val alpha = if (textProvider().length == 0) 0.6f else 1f
            // The text is read on every call, so the icon dims again as soon as the text is
            // emptied.
            val modifier = d6.a(androidx.compose.ui.e.b_3, alpha)

            x62.b(
                jr3.d(R.drawable.ic_dictionary_send, composer, 0),
                null,
                modifier,
                null,
                null,
                0.0f,
                null,
                composer,
                0x38,
                120
            )

            if (ch0.I()) ch0.S()
        }
    }
}
