/*
 * Wraps an operation's outcome in one untyped value: anything that is not a Failed counts as
 * success, a plain Failed marks failure, and a Closed also carries the Throwable that ended
 * things. Every accessor decides by the wrapped value's runtime type, so no separate status field
 * exists.
 */
package unnamed

@JvmInline
value class OperationResult(val value: Any?) {
    open class Failed {
        override fun toString(): String = "Failed"
    }

    class Closed(val cause: Throwable?) : Failed() {
        override fun equals(other: Any?): Boolean = other is Closed && cause == other.cause
        /**
         * A null cause hashes to 0 through Kotlin's nullable hashCode, which agrees with equals
         * treating two null-cause Closed values as equal.
         */
        override fun hashCode(): Int = cause.hashCode()
        override fun toString(): String = "Closed($cause)"
    }

    fun getOrNull(): Any? = if (value is Failed) null else value

    fun isSuccess(): Boolean = value !is Failed

    fun isClosed(): Boolean = value is Closed

    fun exceptionOrNull(): Throwable? = (value as? Closed)?.cause

    override fun toString(): String = if (value is Closed) value.toString() else "Value($value)"

    companion object Factory {
        private val failed = Failed()

        fun closed(e: Throwable?): OperationResult = OperationResult(Closed(e))

        // every failed result shares the same Failed instance
        fun failed(): OperationResult = OperationResult(failed)

        /**
         * A Failed passed in here still reads back as a failure, since every check looks only at
         * the value's type.
         */
        fun success(o: Any?): OperationResult = OperationResult(o)
    }
}
