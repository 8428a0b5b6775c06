package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable

/** Notes shared in the workspace: added, listed, deleted. */
@Composable
fun WorkspaceNotesScreen(onBack: () -> Unit) {
    ManageScreen(
        title = "Notas do Espaço", entity = "notes", onBack = onBack,
        nameLabel = "Nota", editable = false,
        subtitle = { it.created_at }
    )
}
