package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun TransferScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Transferência", onBack = onBack)
}
