/*
 * Maps a list index to a content type by applying contentType to the item at that position.
 */
package com.example.financeapp.ui.main

class NotificationItemContentTypeFunction(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
