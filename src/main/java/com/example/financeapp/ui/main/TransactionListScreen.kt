package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun TransactionListScreen(onBack: () -> Unit, onAdd: () -> Unit) {
    ScreenScaffold(title = "Transações", onBack = onBack)
}
