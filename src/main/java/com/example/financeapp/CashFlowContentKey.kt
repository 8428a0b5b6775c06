/*
 * Passes any key to defaultContentKey and returns that content key unchanged.
 */
@file:Suppress("INVISIBLE_REFERENCE") // defaultContentKey is internal in navigation3 1.1.4, public in its bytecode
package com.example.financeapp

import androidx.navigation3.runtime.defaultContentKey

internal object CashFlowContentKey : (Any) -> Any {
    override fun invoke(key: Any) = defaultContentKey(key)
}
