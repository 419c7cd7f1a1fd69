package unnamed

/** Same as kotlin's CharSequence.contains(other, ignoreCase). */
object StringUtils {
    fun containsIgnoreCase(text: CharSequence, other: CharSequence, ignoreCase: Boolean = true): Boolean =
        text.contains(other, ignoreCase)
}
