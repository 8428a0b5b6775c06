package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun WorkspaceNotesScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Notas", onBack = onBack)
}
