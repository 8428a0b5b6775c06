package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable

private val typeLabels = listOf("expense" to "Despesa", "revenue" to "Receita", "both" to "Ambos")

/** Categories, each followed by its subcategories; a parent makes an item a subcategory of its type. */
@Composable
fun CategoriesManageScreen(onBack: () -> Unit) {
    ManageScreen(
        title = "Categorias", entity = "categories", onBack = onBack,
        fields = { items ->
            listOf(
                ManageField("type", "Tipo", typeLabels),
                ManageField("parent_id", "Categoria pai", listOf("" to "Nenhuma") + items.filter { it.parent_id == null }.map { it.id to it.name }),
            )
        },
        valuesOf = { mapOf("type" to (it.type ?: "expense"), "parent_id" to (it.parent_id ?: "")) },
        subtitle = { item -> typeLabels.firstOrNull { it.first == item.type }?.second },
        indent = { it.parent_id != null },
        order = { items -> items.filter { it.parent_id == null }.flatMap { c -> listOf(c) + items.filter { it.parent_id == c.id } } }
    )
}
