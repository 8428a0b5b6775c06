/*
 * Function object that returns defaultContentKey for the given navigation key.
 */
package com.example.financeapp

import androidx.navigation3.runtime.defaultContentKey

internal object MainNavigationEntryKey9 : (Any) -> Any? {
    override fun invoke(key: Any) = defaultContentKey(key)
}
