/*
 * Builds the goals screen on ManageScreen with a single target field, which is shown as amount
 * text and read back with readAmount, plus a subtitle of saved against target. Each goal's extra
 * content adds a progress bar and a deposit form that calls depositGoal and then asks ManageScreen
 * to reload. A missing saved or target value counts as zero everywhere.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.ui.components.amountText
import com.example.financeapp.ui.components.formatMoney
import com.example.financeapp.ui.manage.ManageField
import com.example.financeapp.ui.manage.ManageScreen
import kotlinx.coroutines.launch

/** Goals with their target and saved amount; a deposit adds to what is saved. */
@Composable
fun GoalsScreen(onBack: () -> Unit) {
    // Remembered once for the screen and shared by every goal's deposit button.
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    // Deposits launch in this screen-level scope, not in a scope tied to one goal's row.
    val scope = rememberCoroutineScope()
    ManageScreen(
        title = "Metas", entity = "goals", onBack = onBack,
        fields = { listOf(ManageField("target", "Valor alvo", read = ::readAmount)) },
        valuesOf = { mapOf("target" to (it.target?.let(::amountText) ?: "")) },
        subtitle = { "${formatMoney(it.saved ?: 0.0)} de ${formatMoney(it.target ?: 0.0)}" }
    ) {
        // These are remembered inside the per-goal content, so each goal keeps its own deposit
        // text and its own error line.
        var deposit by remember { mutableStateOf("") }
        var message by remember { mutableStateOf<String?>(null) }
        // A null target becomes 0, which makes the progress lambda below return 0 instead of
        // dividing by zero.
        val target = item.target ?: 0.0
        // The bar is saved divided by target, clamped to 0..1. Saved 300 of 1200 gives 0.25, and
        // saved 1500 of 1200 clamps to 1.
        LinearProgressIndicator(
            progress = { if (target > 0) ((item.saved ?: 0.0) / target).toFloat().coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), color = stitchPrimary
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(deposit, { deposit = it }, label = { Text("Depósito") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = {
                val amount = parseAmount(deposit)
                if (amount == null) {
                    message = "Informe um valor válido."
                    return@OutlinedButton
                }
                scope.launch {
                    // A success reply clears the message, a failed reply shows the server's
                    // message, and any exception shows the generic connection text.
                    message = try {
                        api.depositGoal(SessionManager.getInstance().getUserId(), item.id, amount.toString())
                            .let { if (it.success) null else it.message }
                    } catch (_: Exception) {
                        "Falha ao conectar com o servidor."
                    }
                    // The field is cleared only on success, so after a failure the typed amount
                    // stays for a retry.
                    if (message == null) deposit = ""
                    // reload runs after every attempt, whether the deposit succeeded or not.
                    reload()
                }
            }) { Text("Depositar") }
        }
        message?.let { Text(it, color = stitchError) }
    }
}
