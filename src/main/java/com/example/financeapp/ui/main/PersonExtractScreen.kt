package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun PersonExtractScreen(month: String, onBack: () -> Unit) {
    ScreenScaffold(title = "Extrato por Pessoa", onBack = onBack)
}
