package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun AccountsManageScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Contas", onBack = onBack)
}
