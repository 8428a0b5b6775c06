package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun PendingBillsScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Contas Pendentes", onBack = onBack)
}
