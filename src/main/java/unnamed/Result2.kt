/*
 * Stores either a success value or a Failure wrapping a Throwable in one field, telling them apart
 * by whether value is a Failure instance. A null value counts as a success.
 */
package unnamed

import java.io.Serializable

@JvmInline
value class Result2(val value: Any?) : Serializable {
    /**
     * Two failures compare equal when their exceptions are equal.
     */
    internal class Failure(val exception: Throwable) : Serializable {
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }

    override fun toString(): String = when (value) {
        is Failure -> value.toString()
        else -> "Success($value)"
    }

    fun exceptionOrNull(): Throwable? = when (value) {
        is Failure -> value.exception
        else -> null
    }

    fun isFailure(): Boolean = value is Failure

    fun isSuccess(): Boolean = value !is Failure

    companion object
}
