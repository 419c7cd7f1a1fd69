package unnamed

/**
 * How far web pages may run JavaScript: below 0 none, 0 or more JavaScript on.
 */
object JsSupport {
    private const val LEVEL_DEFAULT = 0

    fun supportLevel(): Int = LEVEL_DEFAULT
}
