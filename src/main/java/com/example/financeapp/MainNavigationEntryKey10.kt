/*
 * Passes any key to defaultContentKey and returns that content key unchanged.
 */
package com.example.financeapp

import androidx.navigation3.runtime.defaultContentKey

internal object MainNavigationEntryKey10 : (Any) -> Any? {
    override fun invoke(key: Any) = defaultContentKey(key)
}
