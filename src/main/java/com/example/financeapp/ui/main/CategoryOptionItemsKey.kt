/*
 * Looks up the key of items[index]; an out-of-range index throws IndexOutOfBoundsException.
 */
package com.example.financeapp.ui.main

class CategoryOptionItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any
    {
        return key(items[index])
    }
}
