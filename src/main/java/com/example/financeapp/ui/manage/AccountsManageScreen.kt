package com.example.financeapp.ui.manage

import androidx.compose.runtime.Composable
import com.example.financeapp.ui.components.amountText
import com.example.financeapp.ui.components.formatMoney
import com.example.financeapp.ui.main.readAmount

@Composable
fun AccountsManageScreen(onBack: () -> Unit) {
    ManageScreen(
        title = "Contas", entity = "accounts", onBack = onBack,
        fields = { listOf(ManageField("initial_balance", "Saldo inicial", read = ::readAmount)) },
        valuesOf = { mapOf("initial_balance" to (it.initial_balance?.let(::amountText) ?: "")) },
        subtitle = { "Saldo: ${formatMoney(it.balance ?: 0.0)}" }
    )
}
