package unnamed

/**
 * A one-shot value for LiveData: the content is handed out once, later reads get null.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }

    fun getContent(): T? = getContentIfNotHandled()

    /** The content itself, whether handed out or not. */
    val value: T get() = content
}
