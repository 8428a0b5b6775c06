package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.network.TagExtractItem
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.formatMoney

/** The month's expenses by tag. */
@Composable
fun TagExtractScreen(month: String, onBack: () -> Unit) {
    MonthReport(
        title = "Extrato por Tag", initialMonth = month, onBack = onBack,
        load = { userId, m -> getTagExtract(userId, m) },
        isEmpty = { it.items.isEmpty() },
        emptyItem = { Text("Nenhuma despesa com tags neste mês.") },
    ) { data ->
        item { TotalHeader("Total com tags", data.total) }
        val tags = data.items
        val content = TagExtractItemContent(tags)
        items(
            tags.size,
            key = TagExtractKeyAt({ it.tag }, tags),
            contentType = TagExtractContentTypeAt(TagExtractNoContentType, tags)
        ) { index -> content(this, index) }
    }
}

/** One tag: name, total, count and its share of the month. */
@Composable
fun TagBreakdownCard(item: TagExtractItem) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = stitchSurfaceContainerLowest) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row {
                Text("#${item.tag}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = stitchOnSurface)
                Text(formatMoney(item.total), fontWeight = FontWeight.Bold, color = stitchOnSurface)
            }
            Text("${item.count} lançamento(s) • ${item.percent}%", fontSize = 12.sp, color = stitchOnSurfaceVariant)
            LinearProgressIndicator(
                progress = { (item.percent / 100.0).toFloat() },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                color = stitchPrimary
            )
        }
    }
}
