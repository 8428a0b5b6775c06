package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavKey
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun MainScreen(
    onNavigate: (NavKey) -> Unit,
    onLogout: () -> Unit,
    openNotificationsTrigger: Boolean,
    onNotificationsOpened: () -> Unit,
) {
    ScreenScaffold(title = "Início", onBack = null)
}
