package com.lorrovia.translate.ui.dictionary

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a plain lambda to Observer, so that lambda can be passed wherever an Observer is expected.
 */
class FunctionDelegateObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean =
        if (other is Observer<*> && other is FunctionAdapter) getFunctionDelegate() == other.getFunctionDelegate() else false

    /**
     * Hash follows the wrapped function, keeping it consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
