package com.lorrovia.translate.ui.dictionary

import kotlin.jvm.internal.FunctionAdapter
import unnamed.kk3

/**
 * Adapts a plain lambda to kk3, so that lambda can be passed wherever kk3 is expected.
 */
class FunctionDelegateObserver(private val function: (Any?) -> Unit) : kk3, FunctionAdapter {

    override fun a(p0: Any?) {
        function.invoke(p0)
    }

    override val functionDelegate: Function<*>
        get() = function

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        if (other is kk3 && other is FunctionAdapter) functionDelegate == other.functionDelegate else false

    /**
     * Hash follows the wrapped function, keeping it consistent with equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
