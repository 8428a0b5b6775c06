/*
 * Turns a content-type function over entities into one over positions by passing items[index] to
 * contentType; an index outside items throws.
 */
package com.example.financeapp.ui.main

import com.example.financeapp.network.EntityOption

/** Tipo de conteúdo do item pela posição na lista. */
class EditCardSheetPersonContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<EntityOption>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
