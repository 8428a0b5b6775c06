/*
 * The shape the extract screens share: month navigation, the server's figures for the month, its
 * error with a retry, and the empty state.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.ApiResult
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TotalItem
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.ScreenScaffold
import com.example.financeapp.ui.components.formatMoney
import kotlinx.coroutines.CancellationException

/**
 * Generic over the response type T: load runs as an extension on the remembered TransactionApi,
 * isEmpty picks the empty state, and content adds list items only for a successful, non-empty
 * response.
 */
@Composable
internal fun <T : ApiResult> MonthReport(
    title: String,
    initialMonth: String,
    onBack: () -> Unit,
    load: suspend TransactionApi.(userId: String?, month: String) -> T,
    isEmpty: (T) -> Boolean,
    emptyItem: @Composable LazyItemScope.() -> Unit,
    retryLabel: @Composable RowScope.() -> Unit = ComposableSingletons.retryButtonLabel,
    previousIcon: @Composable () -> Unit = ComposableSingletons.previousMonthIcon,
    nextIcon: @Composable () -> Unit = ComposableSingletons.nextMonthIcon,
    content: LazyListScope.(T) -> Unit,
) {
    // remember keeps one Retrofit proxy and one user id for this composable's lifetime, so
    // recomposition does not rebuild them; the id is read once at first composition.
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    val userId = remember { SessionManager.getInstance().getUserId() }
    // remember has no key, so a later change of initialMonth by the caller does not reset the
    // month shown.
    var month by remember { mutableStateOf(initialMonth) }
    var data by remember { mutableStateOf<T?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A counter that the retry button bumps; any change restarts the effect below even when the
    // month is unchanged.
    var reload by remember { mutableStateOf(0) }

    // Keyed on month and reload, so moving months or retrying cancels the running load and starts
    // a new one; clearing data and error first brings the spinner back during each load.
    LaunchedEffect(month, reload) {
        data = null
        error = null
        try {
            val response = api.load(userId, month)
            // A response whose success flag is false becomes the error, with the server's message
            // or a fixed text when that message is null.
            if (response.success) data = response else error = response.message ?: "Erro ao carregar dados."
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine stop when a key changes or the screen
            // leaves composition, instead of the generic catch below reporting it as a connection
            // failure.
            throw e
        } catch (e: Exception) {
            error = "Falha ao conectar com o servidor."
        }
    }

    ScreenScaffold(title = title, onBack = onBack) { padding ->
        LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The month bar is always the first item, so the month can be changed while loading or
            // after an error.
            item { MonthBar(month, { month = it }, previousIcon, nextIcon) }
            // The local copy is needed because a delegated var cannot be smart-cast, and isEmpty
            // and content need a non-null T.
            val loaded = data
            // The order matters: an error wins, then null data means loading, then the caller's
            // empty test, and only then the caller's content.
            when {
                error != null -> item {
                    Text(error ?: "", color = stitchError)
                    Button(onClick = { reload++ }, content = retryLabel)
                }
                loaded == null -> item { CircularProgressIndicator(color = stitchPrimary) }
                isEmpty(loaded) -> item(content = emptyItem)
                else -> content(loaded)
            }
        }
    }
}

/** A name with its total, count and share of the month. */
@Composable
internal fun TotalRow(item: TotalItem) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = stitchSurfaceContainerLowest) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row {
                // weight(1f) gives the name all the width the total leaves, which keeps the total
                // at the right end of the row.
                Text(item.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = stitchOnSurface)
                Text(formatMoney(item.total), fontWeight = FontWeight.Bold, color = stitchOnSurface)
            }
            Text("${item.count} lançamento(s) • ${item.percent}%", fontSize = 12.sp, color = stitchOnSurfaceVariant)
            LinearProgressIndicator(
                progress = { (item.percent / 100).toFloat() },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp), color = stitchPrimary
            )
        }
    }
}

/**
 * One bold line reading "label: amount", with the amount formatted by formatMoney.
 */
@Composable
internal fun TotalHeader(label: String, total: Double) =
    Text("$label: ${formatMoney(total)}", fontWeight = FontWeight.Bold, color = stitchOnSurface)
