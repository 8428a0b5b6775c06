package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.ScreenScaffold

@Composable
fun CategoriesManageScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Categorias", onBack = onBack)
}
