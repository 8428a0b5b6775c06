package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.FormOptionsResponse
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.ui.components.ScreenScaffold

/** The reports hub: a month, the account, category and person to filter by, and a way to each report. */
@Composable
fun ReportsScreen(
    onBack: () -> Unit,
    onTransactions: () -> Unit,
    onBank: (String, String) -> Unit,
    onCategories: (String) -> Unit,
    onSubcategories: (String, String?) -> Unit,
    onTags: (String) -> Unit,
    onPeople: (String, String?) -> Unit,
) {
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    // Saveable, so that the choices stay while an opened report lies above this screen.
    var month by rememberSaveable { mutableStateOf(MonthHelper.getCurrentMonth()) }
    var options by remember { mutableStateOf(FormOptionsResponse()) }
    var account by rememberSaveable { mutableStateOf<String?>(null) }
    var category by rememberSaveable { mutableStateOf("") }
    var person by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try {
            options = api.getFormOptions(SessionManager.getInstance().getUserId())
            account = account ?: options.accounts.firstOrNull()?.id
        } catch (_: Exception) {}
    }

    ScreenScaffold(title = "Relatórios", onBack = onBack) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            MonthBar(month, { month = it })
            Text("Conta", fontWeight = FontWeight.Bold)
            ChipsRow(options.accounts.map { it.id to it.name }, account ?: "") { account = it }
            Text("Categoria", fontWeight = FontWeight.Bold)
            ChipsRow(listOf("" to "Todas") + options.categories.map { it.id to it.name }, category) { category = it }
            Text("Pessoa", fontWeight = FontWeight.Bold)
            ChipsRow(listOf("" to "Todas") + options.people.map { it.id to it.name }, person) { person = it }
            val reports = listOf(
                "Transações" to onTransactions,
                "Extrato bancário" to { account?.let { onBank(it, month) } ?: Unit },
                "Por categoria" to { onCategories(month) },
                "Por subcategoria" to { onSubcategories(month, category.ifEmpty { null }) },
                "Por tag" to { onTags(month) },
                "Por pessoa" to { onPeople(month, person.ifEmpty { null }) },
            )
            reports.forEach { (label, open) ->
                OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        }
    }
}

@Composable
private fun ChipsRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            androidx.compose.material3.FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}
