/*
 * The dashboard: the month's income, expenses and balance, the recent transactions, the ways to the
 * other screens, and the notifications panel. The window's size picks the navigation chrome and the
 * content width.
 */
package com.example.financeapp.ui.main

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PermanentDrawerSheet
import androidx.compose.material3.PermanentNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import com.example.financeapp.AddTransaction
import com.example.financeapp.Reports
import com.example.financeapp.TransactionList
import com.example.financeapp.Transfer
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.DashboardResponse
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.NotificationActionRequest
import com.example.financeapp.network.NotificationItem
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.notifications.NotificationHelper
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchGreen
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchSurfaceContainerLow
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.AdaptiveNavType
import com.example.financeapp.ui.components.adaptiveWindowInfo
import com.example.financeapp.ui.components.formatMoney
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import com.example.financeapp.Settings as SettingsKey

/**
 * A null key marks the dashboard itself, and every other entry names the screen to open.
 */
private class Destination(val label: String, val icon: ImageVector, val key: NavKey?)

/**
 * This order is the item order in the bottom bar, the rail and the drawer alike. Only the first
 * entry has a null key.
 */
private val destinations = listOf(
    Destination("Início", Icons.Filled.Home, null),
    Destination("Transações", Icons.AutoMirrored.Filled.ReceiptLong, TransactionList),
    Destination("Relatórios", Icons.Filled.BarChart, Reports),
    Destination("Ajustes", Icons.Filled.Settings, SettingsKey),
)

/**
 * Fetches the current month's dashboard and the notification list, then picks a bottom bar, rail
 * or permanent drawer from the window info. openNotificationsTrigger lets the caller open the
 * notifications panel, and onNotificationsOpened is called each time it does.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onNavigate: (NavKey) -> Unit,
    onLogout: () -> Unit,
    openNotificationsTrigger: Boolean,
    onNotificationsOpened: () -> Unit,
) {
    val context = LocalContext.current
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    /**
     * userId and month are fixed on first composition, so the dashboard keeps loading the same
     * month for as long as the screen stays composed.
     */
    val userId = remember { SessionManager.getInstance().getUserId() }
    val month = remember { MonthHelper.getCurrentMonth() }
    val scope = rememberCoroutineScope()
    var dashboard by remember { mutableStateOf<DashboardResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Only an effect key; the Retry button increments it to rerun the dashboard load.
     */
    var reload by remember { mutableStateOf(0) }
    var notifications by remember { mutableStateOf(emptyList<NotificationItem>()) }
    var showNotifications by remember { mutableStateOf(false) }
    /**
     * Each new value from NotificationHelper.stateChangeTrigger reruns the notification load
     * below.
     */
    val stateChange by NotificationHelper.stateChangeTrigger.collectAsState()

    /**
     * Replaces the list only when the reply reports success, after passing it through
     * NotificationHelper.filterDeletedToday. A failed reply or any exception leaves the current
     * list as it is, with no message.
     */
    suspend fun loadNotifications() {
        try {
            val response = api.getNotifications(userId)
            if (response.success) notifications = NotificationHelper.filterDeletedToday(context, response.notifications)
        } catch (_: Exception) {}
    }

    /**
     * For "delete", NotificationHelper.markDeletedLocally runs before the request is launched.
     * After the request, the list is reloaded whether the action succeeded or threw.
     */
    fun notificationAction(action: String, item: NotificationItem) {
        if (action == "delete") NotificationHelper.markDeletedLocally(context, item)
        scope.launch {
            try {
                api.executeNotificationAction(NotificationActionRequest(action, item.id, userId))
            } catch (_: Exception) {}
            loadNotifications()
        }
    }

    /**
     * error is cleared first, but dashboard keeps its last good value, so a failed retry shows the
     * old figures together with the error. A failed reply with no message falls back to the fixed
     * text.
     */
    LaunchedEffect(reload) {
        error = null
        try {
            val response = api.getDashboard(userId, month)
            if (response.success) dashboard = response else error = response.message ?: "Erro ao carregar o painel."
        } catch (e: CancellationException) {
            // Rethrown so cancelling the effect when reload changes does not show the connection
            // error.
            throw e
        } catch (e: Exception) {
            error = "Falha ao conectar com o servidor."
        }
    }
    LaunchedEffect(stateChange) { loadNotifications() }
    /**
     * The effect reruns only when the flag changes, so the caller must pass false before another
     * true can open the panel again.
     */
    LaunchedEffect(openNotificationsTrigger) {
        if (openNotificationsTrigger) {
            showNotifications = true
            onNotificationsOpened()
        }
    }

    val config = LocalConfiguration.current
    /**
     * A television is detected from the uiMode type bits. The result supplies navType,
     * maxContentWidth and horizontalPadding, which are used below.
     */
    val info = adaptiveWindowInfo(
        config.screenWidthDp, config.screenHeightDp,
        isTelevision = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    )
    /**
     * Counts items whose is_read is false. It feeds both the badge and the panel header.
     */
    val unread = notifications.count { !it.is_read }

    /**
     * One page builder is shared by all three layouts. When showNotifications is true, the panel
     * replaces the dashboard list instead of covering it.
     */
    val page: @Composable (PaddingValues) -> Unit = { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            if (showNotifications) {
                NotificationsPanel(
                    notifications, unread,
                    onClose = { showNotifications = false },
                    onClick = { notificationAction("mark_read", it) },
                    onMarkRead = { notificationAction("mark_read", it) },
                    onDelete = { notificationAction("delete", it) }
                )
            } else {
                // The list is capped at info.maxContentWidth and centred by the Box's TopCenter
                // alignment, so wide windows get a narrower column.
                LazyColumn(
                    modifier = Modifier.widthIn(max = info.maxContentWidth).fillMaxSize().padding(horizontal = info.horizontalPadding),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(vertical = 12.dp)
                ) {
                    item { MonthSummary(MonthHelper.label(month), dashboard) }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { onNavigate(AddTransaction) }) { Text("Nova Transação") }
                            OutlinedButton(onClick = { onNavigate(Transfer) }) { Text("Transferir") }
                        }
                    }
                    // The error item carries its own Retry button, which increments reload to
                    // rerun the dashboard load.
                    error?.let { message ->
                        item {
                            Text(message, color = stitchError)
                            Button(onClick = { reload++ }, content = ComposableSingletons.retryButtonLabel)
                        }
                    }
                    item { Text("Últimas transações", fontWeight = FontWeight.Bold, color = stitchOnSurface) }
                    // recent is empty until a dashboard arrives. The empty text is shown only when
                    // dashboard is non-null, so it does not appear while loading or after a failed
                    // first load.
                    val recent = dashboard?.recent_transactions.orEmpty()
                    if (dashboard != null && recent.isEmpty()) item { Text("Nenhuma transação ainda.", color = stitchOnSurfaceVariant) }
                    val itemContent = DashboardTransactionItemContent(recent)
                    // Rows are keyed by transaction id, and DashboardTransactionItemContent draws
                    // each one from the same recent list.
                    items(recent.size, key = { recent[it].id }) { index -> itemContent(this, index) }
                }
            }
        }
    }
    /**
     * The greeting is trimmed, so a null userName gives "Olá," instead of ending in a space. The
     * bell toggles the panel open or closed.
     */
    val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = { Text("Olá, ${SessionManager.getInstance().userName ?: ""}".trim(), fontWeight = FontWeight.Bold) },
            actions = {
                IconButton(onClick = { showNotifications = !showNotifications }) {
                    // The badge appears only when unread is above zero.
                    BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                        Icon(Icons.Filled.Notifications, contentDescription = "Notificações")
                    }
                }
                IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sair") }
            }
        )
    }
    /**
     * Entries with a key navigate through onNavigate. The null-key entry closes the notifications
     * panel instead, which brings the dashboard list back.
     */
    val go: (Destination) -> Unit = { d -> d.key?.let(onNavigate) ?: run { showNotifications = false } }

    when (info.navType) {
        AdaptiveNavType.BOTTOM_BAR -> Scaffold(
            topBar = topBar,
            bottomBar = {
                NavigationBar {
                    // selected is d.key == null, so the home entry is always the highlighted one
                    // here, as it is in the rail and the drawer.
                    destinations.forEach { d ->
                        NavigationBarItem(selected = d.key == null, onClick = { go(d) }, icon = { Icon(d.icon, null) }, label = { Text(d.label) })
                    }
                }
            },
            content = page
        )
        // The rail sits to the left of the Scaffold in a Row, and this layout has no bottom bar.
        AdaptiveNavType.NAVIGATION_RAIL -> Row {
            NavigationRail {
                destinations.forEach { d ->
                    NavigationRailItem(selected = d.key == null, onClick = { go(d) }, icon = { Icon(d.icon, null) }, label = { Text(d.label) })
                }
            }
            Scaffold(topBar = topBar, content = page)
        }
        // The drawer sheet is capped at 240dp, and the page fills the rest of the width.
        AdaptiveNavType.PERMANENT_DRAWER -> PermanentNavigationDrawer(
            drawerContent = {
                PermanentDrawerSheet(modifier = Modifier.widthIn(max = 240.dp)) {
                    destinations.forEach { d ->
                        NavigationDrawerItem(
                            selected = d.key == null, onClick = { go(d) }, icon = { Icon(d.icon, null) }, label = { Text(d.label) },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                }
            }
        ) { Scaffold(topBar = topBar, content = page) }
    }
}

/**
 * A null dashboard still draws the card, and each line shows a dash in place of an amount.
 */
@Composable
private fun MonthSummary(monthLabel: String, dashboard: DashboardResponse?) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = stitchSurfaceContainerLowest) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(monthLabel, color = stitchOnSurfaceVariant, fontSize = 13.sp)
            SummaryLine("Receitas", dashboard?.income, stitchGreen)
            SummaryLine("Despesas", dashboard?.expenses, stitchError)
            SummaryLine("Saldo", dashboard?.balance, stitchOnSurface)
        }
    }
}

@Composable
private fun SummaryLine(label: String, value: Double?, color: androidx.compose.ui.graphics.Color) {
    Row {
        Text(label, modifier = Modifier.weight(1f), color = stitchOnSurfaceVariant)
        // A null value shows "—", which happens before the first load finishes and after a failed
        // first load.
        Text(value?.let { formatMoney(it) } ?: "—", color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * Fills the whole page area. The header shows the unread count and a close button, and a lazy list
 * of notifications follows below.
 */
@Composable
private fun NotificationsPanel(
    items: List<NotificationItem>,
    unread: Int,
    onClose: () -> Unit,
    onClick: (NotificationItem) -> Unit,
    onMarkRead: (NotificationItem) -> Unit,
    onDelete: (NotificationItem) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = stitchSurfaceContainerLow) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Notificações", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = stitchOnSurface)
                    Text("$unread não lida(s)", color = stitchOnSurfaceVariant, fontSize = 12.sp)
                }
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Fechar") }
            }
            // The empty text sits above the LazyColumn, which is still composed with zero items.
            if (items.isEmpty()) Text("Nenhuma notificação.", color = stitchOnSurfaceVariant)
            val content = NotificationsItemContent(items, onClick, onMarkRead, onDelete)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key function casts each entry to NotificationItem and uses its id, and the
                // content type comes from NotificationItemNoContentType. items is passed to both
                // the key and content-type functions, so they index the same list that the content
                // draws from.
                items(
                    items.size,
                    key = NotificationItemKeyFunction({ (it as NotificationItem).id }, items),
                    contentType = NotificationItemContentTypeFunction(NotificationItemNoContentType, items)
                ) { index -> content(this, index) }
            }
        }
    }
}
