/*
 * Opens MonthReport at the month passed in and loads getCategoryExtract for that month. It shows a
 * header with the total of expenses, then one TotalRow per item, keyed by the item's id.
 */
package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable

/** The month's expenses by category, with each one's share. */
@Composable
fun CategoryExtractScreen(month: String, onBack: () -> Unit) {
    MonthReport(
        title = "Extrato por Categoria", initialMonth = month, onBack = onBack,
        load = { userId, m -> getCategoryExtract(userId, m) },
        isEmpty = { it.items.isEmpty() },
        emptyItem = ComposableSingletons.emptyExtractItem,
    ) { data ->
        item { TotalHeader("Total de despesas", data.total) }
        items(data.items.size, key = { data.items[it].id }) { TotalRow(data.items[it]) }
    }
}
