/*
 * Turns RawText into FormattedText; the default formatter pairs the text with the default format
 * from FormatterRegistry's shared instance, looked up on each call.
 */
package unnamed

/**
 * Takes [RawText] and returns
 * formatted text with [FormattedText]
 */
interface TextFormatter {
    fun transform(text: RawText): FormattedText

    companion object {
        val defaultFormatter: TextFormatter = DefaultTextFormatter
    }

    object DefaultTextFormatter : TextFormatter {
        override fun transform(text: RawText): FormattedText {
            val formatter = FormatterRegistry.instance.defaultFormat()
            return FormattedText(text, formatter)
        }
    }
}
