package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun CategoryExtractScreen(month: String, onBack: () -> Unit) {
    ScreenScaffold(title = "Extrato por Categoria", onBack = onBack)
}
