/*
 * Maps a list index to a key by applying key to the item stored there.
 */
package com.example.financeapp.ui.main

class NotificationItemKeyFunction(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
