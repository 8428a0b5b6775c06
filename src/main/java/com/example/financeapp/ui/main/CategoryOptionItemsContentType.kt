/*
 * Applies contentType to items[index], so each index gets its item's content type, which may be
 * null.
 */
package com.example.financeapp.ui.main

class CategoryOptionItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any?
    {
        return contentType(items[index])
    }
}
