/*
 * Shows the user's pending bills from the server in a list filtered by type, with a button on each
 * bill that settles it. A keyed effect loads the bills whenever the reload counter changes. The
 * refresh action and every successful settle bump that counter, so the list is fetched again
 * rather than edited locally. Errors from both calls share one message line above the list.
 * Filtering runs on the client over the last loaded list through pendingFilter, so switching chips
 * sends no request.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.network.TransactionInfo
import com.example.financeapp.theme.stitchError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** "pay" keeps expenses, "receive" revenues, anything else all. */
internal fun pendingFilter(bills: List<TransactionInfo>, filter: String) = when (filter) {
    "pay" -> bills.filter { it.type == "expense" }
    "receive" -> bills.filter { it.type == "revenue" }
    else -> bills
}

/** Pending bills to pay and to receive, with a filter, one-tap settle and refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PendingBillsScreen(onBack: () -> Unit) {
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    val userId = remember { SessionManager.getInstance().getUserId() }
    val scope = rememberCoroutineScope()
    var bills by remember { mutableStateOf<List<TransactionInfo>?>(null) }
    // Holds one of the chip keys "all", "pay" or "receive"; pendingFilter treats any other value
    // as "all".
    var filter by remember { mutableStateOf("all") }
    var message by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }

    // Only the message is cleared; bills keeps its last value, so the previous list stays on
    // screen while the reload runs.
    LaunchedEffect(reload) {
        message = null
        try {
            val response = api.getPendingBills(userId)
            // A failed response leaves bills unchanged and shows the server's message instead.
            if (response.success) bills = response.transactions else message = response.message
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets leaving the screen, or a new reload, stop the load
            // without it being reported as a connection failure.
            throw e
        } catch (_: Exception) {
            message = "Falha ao conectar com o servidor."
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = PendingBillsScreenSingletons.topBarTitle,
            navigationIcon = { IconButton(onClick = onBack, content = PendingBillsScreenSingletons.backIcon) },
            actions = { IconButton(onClick = { reload++ }, content = PendingBillsScreenSingletons.refreshIcon) }
        )
    }) { padding ->
        val shown = pendingFilter(bills.orEmpty(), filter)
        LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip sets filter to its key; the selected chip is the one whose key
                    // equals the current filter.
                    listOf("all" to "Todas", "pay" to "A pagar", "receive" to "A receber").forEach { (key, label) ->
                        FilterChip(selected = filter == key, onClick = { filter = key }, label = { Text(label) })
                    }
                }
            }
            message?.let { item { Text(it, color = stitchError) } }
            // The empty card appears only after a successful load, when bills is non-null and the
            // filter leaves nothing; before the first load, or if it failed, only the chips and
            // any message show.
            if (bills != null && shown.isEmpty()) item(content = PendingBillsScreenSingletons.emptyStateItem)
            // Keying by bill id keeps each row's identity when the list is fetched again or the
            // filter changes.
            items(shown.size, key = { shown[it].id }) { index ->
                val bill = shown[index]
                StitchTransactionCard(bill) {
                    Button(onClick = {
                        scope.launch {
                            // message ends up null on success, the server's text on a failed
                            // response, or the fixed connection text when the call throws.
                            message = try {
                                api.settleTransaction(userId, bill.id).let { if (it.success) null else it.message }
                            } catch (_: Exception) {
                                "Falha ao conectar com o servidor."
                            }
                            // Only a successful settle refetches the list; on failure the list
                            // stays and the message explains why.
                            if (message == null) reload++
                        }
                    }) { Text(if (bill.type == "revenue") "Receber" else "Pagar") }
                }
            }
            // The last item is a 32.dp spacer, so the final card does not sit against the bottom
            // edge.
            item(content = PendingBillsScreenSingletons.bottomSpacerItem)
        }
    }
}
