package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun ReportsScreen(
    onBack: () -> Unit,
    onTransactions: () -> Unit,
    onBank: (String, String) -> Unit,
    onCategories: (String) -> Unit,
    onSubcategories: (String, String?) -> Unit,
    onTags: (String) -> Unit,
    onPeople: (String, String?) -> Unit,
) {
    ScreenScaffold(title = "Relatórios", onBack = onBack)
}
