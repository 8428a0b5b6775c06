/*
 * Loads the chosen month's budgets and the expense category options from the server, lets the user
 * add a monthly limit for one category, and deletes a budget from its row. The load effect is
 * keyed on month and reload, so changing the month or bumping reload refetches both lists. Saves
 * and deletes go through send, which launches the API call and increments reload only when the
 * reply leaves message null. A successful write therefore refreshes the list, while a failure
 * keeps the current rows and shows the text instead.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.ApiResponse
import com.example.financeapp.network.BudgetInfo
import com.example.financeapp.network.EntityOption
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.ScreenScaffold
import com.example.financeapp.ui.components.formatMoney
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Monthly expense limits per category, with what the month has spent and what remains. */
@Composable
fun BudgetsScreen(onBack: () -> Unit) {
    // Remembered so one API proxy serves every recomposition of this screen.
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    // Read once on first composition, so every call on this screen uses the same user id until the
    // screen leaves composition.
    val userId = remember { SessionManager.getInstance().getUserId() }
    val scope = rememberCoroutineScope()
    // Starts at the current month, and the MonthBar callback below replaces it.
    var month by remember { mutableStateOf(MonthHelper.getCurrentMonth()) }
    var budgets by remember { mutableStateOf(emptyList<BudgetInfo>()) }
    var categories by remember { mutableStateOf(emptyList<EntityOption>()) }
    // Holds the id of the chosen category chip and stays null until a chip is tapped.
    var category by remember { mutableStateOf<String?>(null) }
    // Kept as raw text and parsed only when Save is pressed.
    var limit by remember { mutableStateOf("") }
    // One slot is shared by load failures, form validation and server replies, so whichever was
    // set last is the one shown under the form.
    var message by remember { mutableStateOf<String?>(null) }
    // Only ever used as an effect key, so incrementing it restarts the load below.
    var reload by remember { mutableStateOf(0) }

    // Message is cleared first so an earlier error disappears once a refetch succeeds. The two
    // calls run in order, so if getBudgets throws, the categories are not refreshed on that pass.
    LaunchedEffect(month, reload) {
        message = null
        try {
            budgets = api.getBudgets(userId, month).budgets
            // Only what categoriesFor returns for "expense" becomes a chip in the form.
            categories = categoriesFor("expense", api.getFormOptions(userId).categories)
        } catch (e: CancellationException) {
            // Rethrown so a load cancelled by a new month or reload value ends quietly instead of
            // falling into the catch below and showing the connection error.
            throw e
        } catch (_: Exception) {
            message = "Falha ao conectar com o servidor."
        }
    }
    // Runs a write call in the screen's scope. A success reply sets message to null, a failed
    // reply sets it to the server's message, and an exception sets the generic connection text.
    // Only a null result increments reload, which reruns the load effect.
    fun send(call: suspend () -> ApiResponse) {
        scope.launch {
            message = try { call().let { if (it.success) null else it.message } } catch (_: Exception) { "Falha ao conectar com o servidor." }
            if (message == null) reload++
        }
    }

    ScreenScaffold(title = "Orçamentos", onBack = onBack) { padding ->
        LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Setting month here restarts the load effect for the new month.
            item { MonthBar(month, { month = it }) }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Novo orçamento", fontWeight = FontWeight.Bold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Selection compares ids. Tapping a chip only sets category, so tapping
                        // the selected chip again leaves it selected and nothing returns category
                        // to null.
                        categories.forEach { c -> FilterChip(selected = category == c.id, onClick = { category = c.id }, label = { Text(c.name) }) }
                    }
                    OutlinedTextField(limit, { limit = it }, label = { Text("Limite mensal") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // category is copied into a local val so the null check holds for the lambda
                    // passed to send. The text field is cleared before the request starts, so a
                    // failed save does not bring the typed limit back.
                    Button(onClick = {
                        val value = parseAmount(limit)
                        val chosen = category
                        if (chosen == null || value == null) {
                            // This one message covers both a missing category and a limit that
                            // parseAmount rejects.
                            message = "Escolha a categoria e informe o limite."
                            return@Button
                        }
                        limit = ""
                        send { api.saveBudget(userId, chosen, value.toString()) }
                    }) { Text("Salvar orçamento") }
                    message?.let { Text(it, color = stitchError) }
                }
            }
            // budgets starts empty and keeps its old value when a load fails, so this text also
            // appears before the first load finishes and after a failed first load.
            if (budgets.isEmpty()) item { Text("Nenhum orçamento.", color = stitchOnSurfaceVariant) }
            // Rows are keyed by budget id so each row keeps its identity when a reload reorders or
            // removes budgets.
            items(budgets.size, key = { budgets[it].id }) { index ->
                val b = budgets[index]
                Surface(shape = RoundedCornerShape(12.dp), color = stitchSurfaceContainerLowest, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(b.category_name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            IconButton(onClick = { send { api.deleteBudget(userId, b.id) } }) {
                                Icon(Icons.Filled.Delete, contentDescription = "Excluir ${b.category_name}", tint = stitchError)
                            }
                        }
                        // spent and limit are shown exactly as the server sends them.
                        Text("Gasto ${formatMoney(b.spent)} de ${formatMoney(b.limit)}", fontSize = 13.sp)
                        // remaining comes from the server and is not recomputed here. For example,
                        // with limit 500 and spent 620, remaining is -120, and the row reads
                        // "Excedido em" 120 in the error color.
                        Text(
                            if (b.remaining >= 0) "Restam ${formatMoney(b.remaining)}" else "Excedido em ${formatMoney(-b.remaining)}",
                            color = if (b.remaining >= 0) stitchOnSurfaceVariant else stitchError, fontSize = 13.sp
                        )
                        // The bar is spent divided by limit, clamped to 0..1. Spent 250 of 1000
                        // gives 0.25, spent 1200 of 1000 clamps to 1, and a limit of 0 gives 0
                        // instead of dividing by zero.
                        LinearProgressIndicator(
                            progress = { if (b.limit > 0) (b.spent / b.limit).toFloat().coerceIn(0f, 1f) else 0f },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = if (b.remaining >= 0) stitchPrimary else stitchError
                        )
                    }
                }
            }
        }
    }
}
