/*
 * Turns a per-item content type function into an index lookup that may return null.
 */
package com.example.financeapp.ui.main

class PersonOptionItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
