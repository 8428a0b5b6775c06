package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun BankExtractScreen(accountId: String, month: String, onBack: () -> Unit) {
    ScreenScaffold(title = "Extrato Bancário", onBack = onBack)
}
