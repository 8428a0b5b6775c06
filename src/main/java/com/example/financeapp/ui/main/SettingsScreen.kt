package com.example.financeapp.ui.main

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onAccounts: () -> Unit,
    onPeople: () -> Unit,
    onCategories: () -> Unit,
    onCreditCards: () -> Unit,
    onReports: () -> Unit,
    onBudgets: () -> Unit,
    onGoals: () -> Unit,
    onPendingBills: () -> Unit,
    onMembers: () -> Unit,
    onWorkspaceNotes: () -> Unit,
    onCashFlow: () -> Unit,
) {
    ScreenScaffold(title = "Configurações", onBack = onBack)
}
