/*
 * Wraps a Kotlin function as a lifecycle Observer that hands every changed value straight to it.
 * Equality and hash come from the wrapped function, so two adapters around the same function
 * compare equal.
 */
package com.norvibex.lanvodex.billing

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }
}
