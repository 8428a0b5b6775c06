package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.network.TransactionInfo
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchGreen
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.CategoryIconHelper
import com.example.financeapp.ui.components.formatMoney

/** One transaction: category badge, description, category and date, signed amount, "Pendente" when unpaid. */
@Composable
fun StitchTransactionCard(tx: TransactionInfo, modifier: Modifier = Modifier, actions: @Composable () -> Unit = {}) {
    val isRevenue = tx.type == "revenue"
    val visual = CategoryIconHelper.getCategoryVisual(
        tx.category_name, tx.subcategory_name, isRevenue = isRevenue, isTransfer = tx.type == "transfer"
    )
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = stitchSurfaceContainerLowest) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(modifier = Modifier.size(40.dp), shape = CircleShape, color = visual.bgColor) {
                    Icon(visual.icon, contentDescription = null, tint = visual.iconColor, modifier = Modifier.padding(10.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(tx.description, fontWeight = FontWeight.SemiBold, color = stitchOnSurface)
                    val where = listOfNotNull(tx.category_name, tx.card_name ?: tx.account_name).joinToString(" • ")
                    Text("$where  ${tx.date}", fontSize = 12.sp, color = stitchOnSurfaceVariant)
                    if (tx.status == "pending") Text("Pendente", fontSize = 11.sp, color = stitchError, fontWeight = FontWeight.Bold)
                }
                Text(
                    (if (isRevenue) "+ " else "- ") + formatMoney(tx.amount),
                    color = if (isRevenue) stitchGreen else stitchError,
                    fontWeight = FontWeight.Bold
                )
            }
            actions()
        }
    }
}
