/*
 * Wraps a String? callback as a LiveData Observer that passes each changed value straight to it.
 */
package com.lorrovia.translate.ui.float_

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class Function1Adapter(private val function: (String?) -> Unit) : Observer<String?>, FunctionAdapter {
    override fun onChanged(value: String?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean {
        // Equal to any Observer FunctionAdapter with an equal function, so two adapters around one
        // lambda compare equal.
        return if (other !is Observer<*> || other !is FunctionAdapter) false else getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
