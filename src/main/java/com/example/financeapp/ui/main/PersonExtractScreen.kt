package com.example.financeapp.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The month's expenses by person, only [personId]'s when one is given. */
@Composable
fun PersonExtractScreen(month: String, personId: String?, onBack: () -> Unit) {
    MonthReport(
        title = "Extrato por Pessoa", initialMonth = month, onBack = onBack,
        load = { userId, m -> getPersonExtract(userId, m, personId) },
        isEmpty = { it.items.isEmpty() },
        emptyItem = { Text("Nenhuma despesa com pessoas neste mês.") },
    ) { data ->
        item { TotalHeader("Total de despesas", data.total) }
        items(data.items.size, key = { data.items[it].id }) { TotalRow(data.items[it]) }
    }
}
