package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun PeopleManageScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Pessoas", onBack = onBack)
}
