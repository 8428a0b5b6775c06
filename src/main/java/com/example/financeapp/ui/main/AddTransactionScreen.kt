package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun AddTransactionScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Nova Transação", onBack = onBack)
}
