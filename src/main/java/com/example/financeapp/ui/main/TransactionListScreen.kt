/*
 * The month's transactions: month navigation, search, and per item Editar (the edit sheet),
 * Excluir (after a confirmation) and Liquidar for a pending one. Every change goes to the server and
 * the list reloads.
 */
package com.example.financeapp.ui.main

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.ApiResponse
import com.example.financeapp.network.EntityOption
import com.example.financeapp.network.FormOptionsResponse
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.network.TransactionInfo
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnPrimaryContainer
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.ui.components.ScreenScaffold
import com.example.financeapp.ui.components.amountText
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** A search matches the description, names and tags, ignoring case; a blank one matches all. */
internal fun matchesSearch(tx: TransactionInfo, query: String): Boolean {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return true
    return listOfNotNull(tx.description, tx.category_name, tx.subcategory_name, tx.person_name, tx.tags, tx.account_name, tx.card_name)
        .any { it.lowercase().contains(q) }
}

/** Month navigation shared by the list and the report screens: previous, "Mês ano", next. */
@Composable
internal fun MonthBar(
    month: String,
    onChange: (String) -> Unit,
    previousIcon: @Composable () -> Unit = TransactionListScreenSingletons.previousMonthIcon,
    nextIcon: @Composable () -> Unit = TransactionListScreenSingletons.nextMonthIcon,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onChange(MonthHelper.addMonths(month, -1)) }, content = previousIcon)
        Text(MonthHelper.label(month), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = stitchOnSurface)
        IconButton(onClick = { onChange(MonthHelper.addMonths(month, 1)) }, content = nextIcon)
    }
}

@Composable
fun TransactionListScreen(onBack: () -> Unit, onAdd: () -> Unit) {
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    val userId = remember { SessionManager.getInstance().getUserId() }
    val scope = rememberCoroutineScope()
    var month by rememberSaveable { mutableStateOf(MonthHelper.getCurrentMonth()) }
    var query by rememberSaveable { mutableStateOf("") }
    var transactions by remember { mutableStateOf(emptyList<TransactionInfo>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    var options by remember { mutableStateOf(FormOptionsResponse()) }
    var editing by remember { mutableStateOf<TransactionInfo?>(null) }
    var deleting by remember { mutableStateOf<TransactionInfo?>(null) }

    LaunchedEffect(month, reload) {
        loading = true
        error = null
        try {
            val response = api.getTransactions(userId, month)
            if (response.success) transactions = response.transactions else error = response.message ?: "Erro ao carregar."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Falha ao conectar com o servidor."
        }
        loading = false
    }
    LaunchedEffect(Unit) {
        try { options = api.getFormOptions(userId) } catch (_: Exception) {}
    }

    fun act(call: suspend () -> ApiResponse) {
        scope.launch {
            message = try {
                call().let { if (it.success) null else it.message ?: "Operação recusada." }
            } catch (e: Exception) {
                "Falha ao conectar com o servidor."
            }
            reload++
        }
    }

    ScreenScaffold(
        title = "Transações", onBack = onBack,
        floatingActionButton = { FloatingActionButton(onClick = onAdd, content = TransactionListScreenSingletons.newTransactionIcon) }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MonthBar(month, { month = it })
            OutlinedTextField(
                query, { query = it }, placeholder = TransactionListScreenSingletons.searchPlaceholder, trailingIcon = TransactionListScreenSingletons.filtersIcon,
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            message?.let { Text(it, color = stitchError) }
            val shown = transactions.filter { matchesSearch(it, query) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    loading -> item(content = TransactionListScreenSingletons.loadingItem)
                    error != null -> item {
                        Text(error ?: "", color = stitchError)
                        Button(onClick = { reload++ }, content = TransactionListScreenSingletons.retryButtonContent)
                    }
                    shown.isEmpty() -> item(content = TransactionListScreenSingletons.emptyStateItem)
                    else -> items(shown.size, key = { shown[it].id }) { index ->
                        TransactionRow(
                            shown[index],
                            onEdit = { editing = it },
                            onDelete = { deleting = it },
                            onSettle = { tx -> act { api.settleTransaction(userId, tx.id) } }
                        )
                    }
                }
            }
        }
    }

    deleting?.let { tx ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = TransactionListScreenSingletons.deleteDialogTitle,
            text = { Text("Excluir \"${tx.description}\" definitivamente?") },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    act { api.deleteTransaction(userId, tx.id) }
                }) { Text("Confirmar", color = stitchError) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = TransactionListScreenSingletons.cancelButtonContent) }
        )
    }
    editing?.let { tx ->
        EditTransactionSheet(tx, options, api, onDismiss = { editing = null }, onSaved = { editing = null; reload++ })
    }
}

@Composable
private fun TransactionRow(
    tx: TransactionInfo,
    onEdit: (TransactionInfo) -> Unit,
    onDelete: (TransactionInfo) -> Unit,
    onSettle: (TransactionInfo) -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    StitchTransactionCard(tx) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (tx.status == "pending") {
                Surface(shape = RoundedCornerShape(50), color = stitchError.copy(alpha = 0.1f), content = TransactionListScreenSingletons.pendingStatusContent)
                Button(onClick = { onSettle(tx) }, content = TransactionListScreenSingletons.settleButtonContent)
            }
            Spacer(modifier = Modifier.weight(1f))
            Box {
                IconButton(onClick = { menu = true }, content = TransactionListScreenSingletons.moreOptionsIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = TransactionListScreenSingletons.editMenuText, leadingIcon = TransactionListScreenSingletons.editMenuIcon, onClick = { menu = false; onEdit(tx) })
                    DropdownMenuItem(text = TransactionListScreenSingletons.deleteMenuText, leadingIcon = TransactionListScreenSingletons.deleteMenuIcon, onClick = { menu = false; onDelete(tx) })
                }
            }
        }
    }
}

/** A picker dialog: title, optional search, the list for the query, and a close button. */
@Composable
private fun PickerDialog(
    title: @Composable () -> Unit,
    closeContent: @Composable RowScope.() -> Unit,
    onClose: () -> Unit,
    searchPlaceholder: (@Composable () -> Unit)? = null,
    list: @Composable ColumnScope.(String) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (searchPlaceholder != null) OutlinedTextField(query, { query = it }, placeholder = searchPlaceholder, singleLine = true)
                list(query)
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = closeContent) }
    )
}

@Composable
private fun PickerList(count: Int, empty: @Composable () -> Unit, content: LazyListScope.() -> Unit) {
    if (count == 0) empty()
    LazyColumn(modifier = Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
}

private fun newPhotoFile(context: Context) =
    File(File(context.cacheDir, "attachments").apply { mkdirs() }, "${UUID.randomUUID()}.jpg")

@Composable
private fun EditTransactionSheet(
    tx: TransactionInfo,
    options: FormOptionsResponse,
    api: TransactionApi,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isCard = tx.card_id != null
    var description by remember { mutableStateOf(tx.description) }
    var amount by remember { mutableStateOf(amountText(tx.amount)) }
    val selectedAccount = remember(options) { mutableStateOf(options.accounts.find { it.id == tx.account_id }) }
    val selectedCard = remember(options) { mutableStateOf(options.cards.find { it.id == tx.card_id }) }
    val selectedPerson = remember(options) { mutableStateOf(options.people.find { it.id == tx.person_id }) }
    val selectedCategory = remember(options) { mutableStateOf(options.categories.find { it.id == tx.category_id }) }
    val selectedSubcategory = remember(options) { mutableStateOf(options.subcategories.find { it.id == tx.subcategory_id }) }
    val formType = remember { mutableStateOf(tx.type) }
    val showAccountPicker = remember { mutableStateOf(false) }
    val showCardPicker = remember { mutableStateOf(false) }
    val showPersonPicker = remember { mutableStateOf(false) }
    val showAllCategoriesPicker = remember { mutableStateOf(false) }
    var newFile by remember { mutableStateOf<File?>(null) }
    var removeAttachment by remember { mutableStateOf(false) }
    var pendingPhoto by remember { mutableStateOf<File?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) newFile = pendingPhoto
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) newFile = copyAttachment(context, uri)
    }

    fun save() {
        val value = parseAmount(amount)
        if (value == null || description.isBlank()) {
            message = "Informe o valor e a descrição."
            return
        }
        val params = mutableMapOf(
            "user_id" to (SessionManager.getInstance().getUserId() ?: ""),
            "id" to tx.id,
            "description" to description.trim(),
            "amount" to value.toString(),
            "person_id" to (selectedPerson.value?.id ?: ""),
            "category_id" to (selectedCategory.value?.id ?: ""),
            "subcategory_id" to (selectedSubcategory.value?.id ?: ""),
        )
        if (isCard) selectedCard.value?.let { params["card_id"] = it.id } else selectedAccount.value?.let { params["account_id"] = it.id }
        if (removeAttachment && newFile == null) params["remove_attachment"] = "1"
        scope.launch {
            try {
                val response = api.updateTransaction(textParts(params), attachmentPart(newFile))
                if (response.success) onSaved() else message = response.message ?: "Não foi possível salvar."
            } catch (e: Exception) {
                message = "Falha ao conectar com o servidor."
            }
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(20.dp), color = stitchSurfaceContainerLowest) {
            Column(
                modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Editar Lançamento", fontWeight = FontWeight.Bold, color = stitchOnSurface)
                OutlinedTextField(description, { description = it }, label = { Text("Descrição") }, placeholder = TransactionListScreenSingletons.descriptionPlaceholder, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(amount, { amount = it }, label = { Text("Valor") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                if (isCard) PickerRow("Cartão", selectedCard.value?.name) { showCardPicker.value = true }
                else PickerRow("Conta Bancária", selectedAccount.value?.name) { showAccountPicker.value = true }
                PickerRow("Pessoa", selectedPerson.value?.name) { showPersonPicker.value = true }
                PickerRow("Categoria", selectedCategory.value?.name) { showAllCategoriesPicker.value = true }
                val subs = options.subcategories.filter { it.parent_id == selectedCategory.value?.id }
                if (subs.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    subs.forEach { sub ->
                        FilterChip(selected = selectedSubcategory.value?.id == sub.id, onClick = { selectedSubcategory.value = sub }, label = { Text(sub.name) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) { TransactionListScreenSingletons.attachmentIcon() }
                    val current = newFile?.name ?: tx.attachment?.takeIf { !removeAttachment }
                    Text(current ?: "Sem anexo", modifier = Modifier.weight(1f))
                    if (current != null) IconButton(onClick = { newFile = null; removeAttachment = true }, content = TransactionListScreenSingletons.removeAttachmentIcon)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        val file = newPhotoFile(context).also { pendingPhoto = it }
                        takePhoto.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    }, content = TransactionListScreenSingletons.takePhotoButtonContent)
                    OutlinedButton(onClick = { gallery.launch("image/*") }, content = TransactionListScreenSingletons.galleryButtonContent)
                }
                message?.let { Text(it, color = stitchError) }
                Button(
                    onClick = ::save, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = stitchPrimaryContainer, contentColor = stitchOnPrimaryContainer),
                    content = TransactionListScreenSingletons.saveChangesButtonContent
                )
            }
        }
    }

    if (showAccountPicker.value) {
        PickerDialog(TransactionListScreenSingletons.bankAccountDialogTitle, TransactionListScreenSingletons.bankAccountDialogCloseButtonContent, { showAccountPicker.value = false }) {
            val accounts = options.accounts
            PickerList(accounts.size, TransactionListScreenSingletons.bankAccountDialogEmptyContent) {
                items(accounts.size, key = { accounts[it].id }) { i ->
                    val account = accounts[i]
                    Surface(modifier = Modifier.fillMaxWidth().clickable {
                        selectedAccount.value = account
                        showAccountPicker.value = false
                    }) {
                        OptionRowBody(account.name, account.id == selectedAccount.value?.id) {
                            Icon(Icons.Filled.AccountBalance, contentDescription = null, tint = stitchPrimary)
                        }
                    }
                }
            }
        }
    }
    if (showCardPicker.value) {
        PickerDialog({ Text("Selecionar Cartão", fontWeight = FontWeight.Bold) }, TransactionListScreenSingletons.bankAccountDialogCloseButtonContent, { showCardPicker.value = false }) {
            val cards = options.cards
            PickerList(cards.size, TransactionListScreenSingletons.bankAccountDialogEmptyContent) {
                val row = EditCardSheetCardItem(cards, selectedCard, showCardPicker)
                items(cards.size, key = { cards[it].id }) { i -> row(this, i) }
            }
        }
    }
    if (showPersonPicker.value) {
        PickerDialog(TransactionListScreenSingletons.contactDialogTitle, TransactionListScreenSingletons.contactDialogCloseButtonContent, { showPersonPicker.value = false }, TransactionListScreenSingletons.contactSearchPlaceholder) { query ->
            val people = options.people.filter { it.name.contains(query.trim(), ignoreCase = true) }
            PickerList(people.size, TransactionListScreenSingletons.contactDialogEmptyContent) {
                if (isCard) {
                    val row = EditCardSheetPersonItem(people, selectedPerson, showPersonPicker)
                    items(
                        people.size,
                        key = EditCardSheetPersonKey({ (it as EntityOption).id }, people),
                        contentType = EditCardSheetPersonContentType(EditCardSheetPersonNoContentType, people)
                    ) { i -> row(this, i) }
                } else {
                    val row = EditAccountPersonItem(people, selectedPerson, showPersonPicker)
                    items(people.size, key = { people[it].id }) { i -> row(this, i) }
                }
            }
        }
    }
    if (showAllCategoriesPicker.value) {
        PickerDialog(TransactionListScreenSingletons.categoryDialogTitle, TransactionListScreenSingletons.categoryDialogCloseButtonContent, { showAllCategoriesPicker.value = false }, TransactionListScreenSingletons.categorySearchPlaceholder) { query ->
            val cats = categoriesFor(formType.value, options.categories).filter { it.name.contains(query.trim(), ignoreCase = true) }
            PickerList(cats.size, TransactionListScreenSingletons.categoryDialogEmptyContent) {
                if (isCard) {
                    val row = EditCardSheetCategoryItem(cats, selectedCategory, selectedSubcategory, showAllCategoriesPicker)
                    items(
                        cats.size,
                        key = EditCardSheetCategoryKey({ (it as EntityOption).id }, cats),
                        contentType = EditCardSheetCategoryContentType(EditCardSheetCategoryNoContentType, cats)
                    ) { i -> row(this, i) }
                } else {
                    val row = EditAccountCategoryItem(cats, selectedCategory, selectedSubcategory, formType, showAllCategoriesPicker)
                    items(cats.size, key = { cats[it].id }) { i -> row(this, i) }
                }
            }
        }
    }
}
