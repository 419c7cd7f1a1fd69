package unnamed

/** Same as kotlin's arrayListOf / emptyList. */
object CollectionUtils {
    fun <T> toArrayList(vararg elements: T): ArrayList<T> = arrayListOf(*elements)

    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}
