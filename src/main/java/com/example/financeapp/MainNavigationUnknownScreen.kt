/*
 * Throws IllegalStateException naming the screen; the Nothing return type fits wherever any result
 * is expected.
 */
package com.example.financeapp

internal object MainNavigationUnknownScreen : (Any) -> Nothing {
    override fun invoke(screen: Any): Nothing {
        throw IllegalStateException("Unknown screen $screen")
    }
}
