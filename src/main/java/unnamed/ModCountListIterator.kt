/*
 * Fail-fast list iterator over ModCountList. Each operation compares the list's modCount with the
 * last recorded value. Its own add, remove and set record the new value, so only changes made
 * elsewhere throw. index is the position just before the next element.
 */
package unnamed

import java.util.ConcurrentModificationException

private class ModCountListIterator(
    private val list: ModCountList<Any?>,
    index: Int
) : MutableListIterator<Any?> {
    private var index: Int
    private var expectedModCount: Int
    private var lastIndex: Int = -1

    init {
        // Stored one below the start so that next() reads index + 1. Starting at 0 gives -1, and
        // hasPrevious is then false.
        this.index = index - 1
        expectedModCount = list.modCount()
    }

    override fun add(element: Any?) {
        checkForComodification()
        // Inserts right after the cursor and steps past it, so a following next() returns the
        // element after the inserted one.
        list.add(index + 1, element)
        index++
        expectedModCount = list.modCount()
    }

    override fun hasNext(): Boolean {
        return index < list.size - 1
    }

    override fun hasPrevious(): Boolean {
        return index >= 0
    }

    override fun next(): Any? {
        checkForComodification()
        val nextIndex = index + 1
        checkElementIndex(nextIndex, list.size)
        val element = list[nextIndex]
        index = nextIndex
        lastIndex = nextIndex
        return element
    }

    override fun nextIndex(): Int = index + 1

    override fun previous(): Any? {
        checkForComodification()
        checkElementIndex(index, list.size)
        val element = list[index]
        lastIndex = index
        index--
        return element
    }

    override fun previousIndex(): Int = index

    override fun remove() {
        checkForComodification()
        list.removeAt(lastIndex)
        // After next(), lastIndex equals index, so the cursor moves back. After previous(),
        // lastIndex is index + 1 and the cursor stays.
        if (lastIndex <= index) index--
        expectedModCount = list.modCount()
    }

    override fun set(element: Any?) {
        checkForComodification()
        list[lastIndex] = element
        expectedModCount = list.modCount()
    }

    // Fails when the list was changed other than through this iterator
    private fun checkForComodification(): Unit {
        if (list.modCount() != expectedModCount)
            throw ConcurrentModificationException()
    }
}
