/*
 * Maps list positions to category content types by passing items[index] to contentType; an index
 * outside items throws.
 */
package com.example.financeapp.ui.main

import com.example.financeapp.network.EntityOption

/** Picker de categoria: tipo de conteúdo do item pela posição na lista. */
class EditCardSheetCategoryContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<EntityOption>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
