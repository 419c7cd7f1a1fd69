/*
 * Holds a selection range as an edit command. When applied, it clamps both ends into the buffer
 * and sets them in ascending order. Equality and hashing use the raw, unclamped ends.
 */
package unnamed

class SetSelectionCommand(private val start: Int, private val end: Int) : EditCommand {
    /**
     * Executes this edit on a [EditingBuffer].
     */
    override fun applyTo(buffer: EditingBuffer) {
        // Example: start 8 and end -2 on a 5-character buffer clamp to 5 and 0, giving
        // setSelection(0, 5).
        val coercedStart: Int = start.coerceIn(0, buffer.length)
        val coercedEnd: Int = end.coerceIn(0, buffer.length)
        if (coercedStart < coercedEnd) {
            buffer.setSelection(coercedStart, coercedEnd)
        } else {
            buffer.setSelection(coercedEnd, coercedStart)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SetSelectionCommand) {
            return false
        }
        if (this.start != other.start) {
            return false
        }
        return this.end == other.end
    }

    override fun hashCode(): Int {
        return (this.start * 31) + this.end
    }

    override fun toString(): String {
        return "SetSelectionCommand(start=${this.start}, end=${this.end})"
    }
}
