/*
 * Maps list positions to category keys: invoke(index) passes items[index] to key, so index must be
 * in range.
 */
package com.example.financeapp.ui.main

import com.example.financeapp.network.EntityOption

/** Picker de categoria: chave do item pela posição na lista. */
class EditCardSheetCategoryKey(
    private val key: Function1<Any?, Any>,
    private val items: List<EntityOption>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
