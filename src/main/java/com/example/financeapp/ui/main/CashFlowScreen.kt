package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun CashFlowScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Fluxo de Caixa", onBack = onBack)
}
