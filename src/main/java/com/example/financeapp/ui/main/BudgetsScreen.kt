package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun BudgetsScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Orçamentos", onBack = onBack)
}
