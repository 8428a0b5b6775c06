/*
 * Turns a key function over entities into one over positions by passing items[index] to key.
 */
package com.example.financeapp.ui.main

import com.example.financeapp.network.EntityOption

/** Chave do item pela posição na lista. */
class EditCardSheetPersonKey(
    private val key: Function1<Any?, Any>,
    private val items: List<EntityOption>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
