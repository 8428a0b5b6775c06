package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun MembersManageScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Membros", onBack = onBack)
}
