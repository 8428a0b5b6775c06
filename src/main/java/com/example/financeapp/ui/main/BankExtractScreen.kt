/*
 * Fills MonthReport with one bank account's extract. The loader it receives calls getBankExtract
 * for this account and for whatever user and month MonthReport passes in. The entries list decides
 * the empty state, and shared labels and icons fill the fixed slots. The content lambda adds a
 * header card with the account name and the opening and closing balances, then one row per entry
 * with its description, date, amount and running balance.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchGreen
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.theme.stitchTertiary
import com.example.financeapp.ui.components.formatMoney

/** The account's paid movements in the month, each with the balance after it. */
@Composable
fun BankExtractScreen(accountId: String, month: String, onBack: () -> Unit) {
    // month only seeds the report; the month actually loaded is the m handed to load.
    MonthReport(
        title = "Extrato Bancário", initialMonth = month, onBack = onBack,
        load = { userId, m -> getBankExtract(userId, accountId, m) },
        isEmpty = { it.entries.isEmpty() },
        emptyItem = emptyStateItem,
        retryLabel = tryAgainLabel, previousIcon = previousMonthIcon, nextIcon = nextMonthIcon,
    ) { data ->
        item {
            Surface(shape = RoundedCornerShape(16.dp), color = stitchSurfaceContainerLowest, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        accountBalanceIcon()
                        Text(data.account_name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // RoundedCornerShape(50) is a percentage and gives a pill shape; the tint
                        // is the tertiary colour at 10% opacity.
                        Surface(shape = RoundedCornerShape(50), color = stitchTertiary.copy(alpha = 0.1f), content = efetivadosLabel)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        accountBalanceWalletIcon()
                        Text("Saldo inicial ${formatMoney(data.opening_balance)} • final ${formatMoney(data.closing_balance)}", fontSize = 13.sp)
                    }
                }
            }
        }
        // Keys join id and date, so an entry id may repeat across dates, but each id-date pair
        // must be unique, since LazyColumn rejects duplicate keys.
        items(data.entries.size, key = { data.entries[it].id + data.entries[it].date }) { index ->
            val entry = data.entries[index]
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                receiptIconBox()
                Column(modifier = Modifier.weight(1f)) {
                    Text(entry.description, color = stitchOnSurface, fontWeight = FontWeight.SemiBold)
                    Text(entry.date, fontSize = 12.sp, color = stitchOnSurfaceVariant)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Zero counts as income here and is shown in green; only negative amounts use
                    // the error colour.
                    Text(formatMoney(entry.amount), color = if (entry.amount >= 0) stitchGreen else stitchError, fontWeight = FontWeight.Bold)
                    // The balance is shown as loaded; nothing is summed here.
                    Text("Saldo ${formatMoney(entry.balance)}", fontSize = 12.sp, color = stitchOnSurfaceVariant)
                }
            }
        }
    }
}
