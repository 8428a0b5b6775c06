/*
 * Returns null as the content type for every item in the list.
 */
package com.example.financeapp.ui.main

/** Sem tipo de conteúdo para os itens. */
object EditCardSheetPersonNoContentType : (Any?) -> Any? {
    override operator fun invoke(
        it: Any?,
    ): Any? = null
}
