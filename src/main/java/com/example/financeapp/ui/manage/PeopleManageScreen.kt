package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable

@Composable
fun PeopleManageScreen(onBack: () -> Unit) {
    ManageScreen(title = "Pessoas", entity = "people", onBack = onBack)
}
