/*
 * The hub: who is logged in, a row for each management and planning screen, the manual update
 * check and logout.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.ui.components.ScreenScaffold
import com.example.financeapp.update.AppUpdateManager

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
    val context = LocalContext.current
    val session = remember { SessionManager.getInstance() }
    val rows = listOf(
        "Contas" to onAccounts, "Pessoas" to onPeople, "Categorias" to onCategories,
        "Cartões de Crédito" to onCreditCards, "Relatórios" to onReports, "Orçamentos" to onBudgets,
        "Metas" to onGoals, "Contas Pendentes" to onPendingBills, "Membros" to onMembers,
        "Notas do Espaço" to onWorkspaceNotes, "Fluxo de Caixa" to onCashFlow,
        "Verificar atualizações" to { AppUpdateManager.checkForUpdate(context, manual = true) },
    )
    ScreenScaffold(title = "Configurações", onBack = onBack) { padding ->
        LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(16.dp)) {
            item {
                Column(modifier = Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(session.userName ?: "", fontWeight = FontWeight.Bold, color = stitchOnSurface)
                    Text(session.userEmail ?: "", color = stitchOnSurfaceVariant)
                }
            }
            items(rows.size, key = { rows[it].first }) { index ->
                val (label, onClick) = rows[index]
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, modifier = Modifier.weight(1f), color = stitchOnSurface)
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = stitchOnSurfaceVariant)
                }
                HorizontalDivider()
            }
            item {
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                    Text("Sair da conta", color = stitchError)
                }
            }
        }
    }
}
