package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable

/** The workspace's members: invited by e-mail, removed. */
@Composable
fun MembersManageScreen(onBack: () -> Unit) {
    ManageScreen(
        title = "Membros", entity = "members", onBack = onBack,
        nameLabel = "E-mail", editable = false,
        subtitle = { it.status }
    )
}
