/*
 * Turns an item key function into an index lookup by returning key(items[index]).
 */
package com.example.financeapp.ui.main

class PersonOptionItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any
    {
        return key(items[index])
    }
}
