/*
 * A transfer between two of the user's accounts; the accounts show their balances, which the
 * server recomputes after the transfer.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.AccountInfo
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.ui.components.ScreenScaffold
import com.example.financeapp.ui.components.formatMoney
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Why a transfer can't be sent, or null when it can. */
internal fun transferProblem(fromId: String?, toId: String?, amount: Double?): String? = when {
    // Checks run in order and the first failing one wins, so with both accounts unset and no
    // amount the user sees only "Escolha as duas contas.".
    fromId == null || toId == null -> "Escolha as duas contas."
    fromId == toId -> "Escolha contas diferentes."
    // Only a null amount is rejected here; zero or negative values reach the server.
    amount == null -> "Informe o valor."
    else -> null
}

/**
 * Loads the user's accounts, lets the user pick a source and a destination account from the same
 * list, then sends the transfer and reloads the accounts so the chips show the server's new
 * balances.
 */
@Composable
fun TransferScreen(onBack: () -> Unit) {
    // `remember` keeps one API instance and one user id for the whole time the screen stays in
    // composition.
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    val userId = remember { SessionManager.getInstance().getUserId() }
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf(emptyList<AccountInfo>()) }
    var from by remember { mutableStateOf<String?>(null) }
    var to by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var description by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    // A counter whose only job is to restart the account load: each increment reruns the
    // `LaunchedEffect` keyed on it.
    var reload by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever `reload` changes; a new run cancels the one
    // still in flight.
    LaunchedEffect(reload) {
        try {
            val response = api.getAccounts(userId)
            // On a refused response the old account list is kept and only the message changes.
            if (response.success) accounts = response.accounts else message = response.message
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted load is not shown as a connection failure.
            throw e
        } catch (_: Exception) {
            message = "Falha ao conectar com o servidor."
        }
    }

    ScreenScaffold(title = "Transferência", onBack = onBack) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both groups draw chips from the same `accounts`; `isFrom` decides whether a click
            // writes `from` or `to`.
            listOf("De" to true, "Para" to false).forEach { (label, isFrom) ->
                Text(label, fontWeight = FontWeight.Bold)
                accounts.forEach { account ->
                    FilterChip(
                        selected = (if (isFrom) from else to) == account.id,
                        onClick = { if (isFrom) from = account.id else to = account.id },
                        label = { Text("${account.name} • ${formatMoney(account.balance)}") }
                    )
                }
            }
            // The amount stays raw text until the button parses it.
            OutlinedTextField(amount, { amount = it }, label = { Text("Valor") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Defaults to today's ISO date, for example 2000-01-31, and is sent trimmed but not
            // checked.
            OutlinedTextField(date, { date = it }, label = { Text("Data (aaaa-mm-dd)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("Descrição") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // `done` picks the color, so a success message is muted while problems and failures
            // show in the error color.
            message?.let { Text(it, color = if (done) stitchOnSurfaceVariant else stitchError) }
            Button(onClick = {
                val value = parseAmount(amount)
                done = false
                message = transferProblem(from, to, value)
                if (message != null) return@Button
                scope.launch {
                    message = try {
                        // `transferProblem` has just returned null, so both ids were set; the
                        // amount goes as the Double's text, for example 12.5 becomes "12.5".
                        val r = api.transfer(userId, from!!, to!!, value.toString(), date.trim(), description.trim())
                        done = r.success
                        // A refusal without its own message falls back to "Transferência
                        // recusada.".
                        if (r.success) "Transferência realizada." else r.message ?: "Transferência recusada."
                    } catch (e: Exception) {
                        "Falha ao conectar com o servidor."
                    }
                    // The amount is cleared only after a success, so a failed attempt can be
                    // retried as typed.
                    if (done) amount = ""
                    // Balances are reloaded after every attempt, successful or not.
                    reload++
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Transferir") }
        }
    }
}
