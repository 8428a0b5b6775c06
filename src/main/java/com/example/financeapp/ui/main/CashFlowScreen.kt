/*
 * Shows a month-by-month cash flow report through MonthReport, opening on the current month and
 * loading each month with getCashFlow for the user and month that MonthReport passes in. The
 * content starts with the opening balance, followed by one card per entry in data.months with
 * income, expenses and balance. The card for the current calendar month is tinted.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchGreen
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.formatMoney

/** Income, expenses and the running balance for the months around the chosen one. */
@Composable
fun CashFlowScreen(onBack: () -> Unit) {
    // isEmpty and emptyItem are handed to MonthReport together with the content builder, which
    // receives the loaded data.
    MonthReport(
        title = "Fluxo de Caixa", initialMonth = MonthHelper.getCurrentMonth(), onBack = onBack,
        load = { userId, m -> getCashFlow(userId, m) },
        isEmpty = { it.months.isEmpty() },
        emptyItem = { Text("Sem movimentos.") },
    ) { data ->
        item { TotalHeader("Saldo anterior", data.opening_balance) }
        // Cards are keyed by the month string, so each month must appear only once in the
        // response.
        items(data.months.size, key = { data.months[it].month }) { index ->
            val m = data.months[index]
            // This compares against the current calendar month, not the month chosen in the
            // report, so the tint marks today's month wherever it falls in the list.
            val isCurrent = m.month == MonthHelper.getCurrentMonth()
            Surface(
                shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(),
                color = if (isCurrent) stitchPrimaryContainer.copy(alpha = 0.08f) else stitchSurfaceContainerLowest
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(MonthHelper.label(m.month), fontWeight = FontWeight.Bold)
                    Row {
                        // Both amounts take weight 1f, so income and expenses split the row width
                        // evenly.
                        Text("+ ${formatMoney(m.income)}", color = stitchGreen, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text("- ${formatMoney(m.expenses)}", color = stitchError, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    }
                    // The balance is shown as the server sends it and is not recomputed from
                    // income and expenses.
                    Text("Saldo ${formatMoney(m.balance)}", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
