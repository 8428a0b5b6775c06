/*
 * Returns null as the content type for every item in the category picker list.
 */
package com.example.financeapp.ui.main

/** Picker de categoria: sem tipo de conteúdo para os itens. */
object EditCardSheetCategoryNoContentType : (Any?) -> Any? {
    override operator fun invoke(
        it: Any?,
    ): Any? = null
}
