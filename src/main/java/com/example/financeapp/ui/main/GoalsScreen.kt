package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun GoalsScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Metas", onBack = onBack)
}
