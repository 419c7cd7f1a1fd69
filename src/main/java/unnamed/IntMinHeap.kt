/*
 * Stores ints in a list as a binary heap whose root at index 0 holds the largest value. add sifts
 * a new value upward, and poll removes the root along with every copy of it that reaches the root.
 */
package unnamed

internal class IntMinHeap(private val heap: MutableList<Int> = mutableListOf()) {

    fun add(item: Int) {
        // skip duplicates
        if (this.heap.isNotEmpty()) {
            // Only the root and the last slot are compared, so a duplicate deeper in the list is
            // still added.
            if (this.heap[0] == item || this.heap[this.heap.size - 1] == item) {
                return
            }
        }

        val heap = this.heap
        var size = heap.size
        heap.add(item)

        while (size > 0) {
            // The parent of slot n is (n+1)/2-1; for example, slot 4 gives 1. Smaller parents
            // shift down into the hole until the new value fits.
            val parentIndex = (size + 1).ushr(1) - 1
            val parent = heap[parentIndex]

            if (item <= parent) break
            heap[size] = parent
            size = parentIndex
        }

        heap[size] = item
    }

    fun isNotEmpty() = this.heap.isNotEmpty()

    fun peek() = this.heap.first()

    fun poll(): Int {
        if (this.heap.size <= 0) {
            ch0.v("Set is empty")
        }
        val item = this.heap[0]
        // Repeats so that equal values rising to the root after a removal are dropped too.
        while (this.heap.isNotEmpty() && this.heap[0] == item) {
            this.heap[0] = this.heap.last()
            this.heap.removeAt(this.heap.size - 1)

            val size = this.heap.size
            // Only slots below size/2 have a child; the children of i sit at 2i+1 and 2i+2.
            val max = this.heap.size ushr 1
            var i = 0

            while (i < max) {
                val element = this.heap[i]

                val r = (i + 1) * 2
                val l = r - 1

                val le = this.heap[l]
                if (r < size) {
                    val re = this.heap[r]
                    if (re > le) {
                        if (re > element) {
                            this.heap[i] = re
                            this.heap[r] = element
                            i = r
                        } else {
                            break
                        }

                        continue
                    }
                }

                if (le > element) {
                    this.heap[i] = le
                    this.heap[l] = element
                    i = l
                } else {
                    break
                }
            }
        }
        return item
    }

}
