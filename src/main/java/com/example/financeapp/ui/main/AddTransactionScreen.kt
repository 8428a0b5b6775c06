/*
 * The new-transaction form. It sends TransactionApi.addTransaction as multipart text parts plus an
 * optional image; when the server can't be reached the same fields go, as JSON, into the offline
 * queue, and a background sync is started.
 */
package com.example.financeapp.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.financeapp.data.SessionManager
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.network.EntityOption
import com.example.financeapp.network.FormOptionsResponse
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.sync.SyncManager
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.ui.components.ScreenScaffold
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * "1.234,56", "12,5" or "12.5" -> the amount, null when it is not a positive number. Without a
 * comma, dots before groups of exactly three digits ("1.800", "12.345.678") separate thousands.
 */
internal fun parseAmount(text: String): Double? = readAmount(text)?.takeIf { it > 0 }

/** A number as [parseAmount] reads it, zero and negatives included (a stored balance, limit or target). */
internal fun readAmount(text: String): Double? {
    // Drops the currency prefix and the surrounding spaces: " R$ 50 " becomes "50".
    val t = text.trim().replace("R$", "").trim()
    // With a comma present, every dot is a thousands separator and the comma is the decimal point:
    // "1.234,56" -> "1234.56", "12,5" -> "12.5".
    val normalized = when {
        ',' in t -> t.replace(".", "").replace(',', '.')
        // Without a comma, dots are read as thousands separators only when every group after one
        // has three digits: "1.800" -> 1800 and "-1.000" -> -1000, while "12.5" and "1.80" keep
        // the dot as a decimal point (12.5 and 1.8).
        Regex("-?\\d{1,3}(\\.\\d{3})+").matches(t) -> t.replace(".", "")
        else -> t
    }
    // Any remaining text that is not a number, including an empty field, gives null; "1,2,3"
    // becomes "1.2.3" and is refused here.
    return normalized.toDoubleOrNull()
}

/** Copies a picked image into the app's cache, where it stays until the transaction is sent. */
internal fun copyAttachment(context: Context, uri: Uri): File? = try {
    // mkdirs does nothing when the folder exists, so every call reuses the same attachments
    // folder.
    val dir = File(context.cacheDir, "attachments").apply { mkdirs() }
    // A random name keeps successive picks from overwriting each other; the extension is .jpg
    // whatever the picked type.
    val file = File(dir, "${UUID.randomUUID()}.jpg")
    // openInputStream can return null, in which case nothing is written and the file is never
    // created.
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    // Returns the file only if it exists, so a null stream yields null; an exception while copying
    // also gives null.
    file.takeIf { it.exists() }
} catch (_: Exception) {
    null
}

/** The form's fields as multipart text parts. */
internal fun textParts(params: Map<String, String>) = params.mapValues { it.value.toRequestBody("text/plain".toMediaTypeOrNull()) }

/** The image as the "attachment" part, none without a file. */
internal fun attachmentPart(file: File?) =
    file?.let { MultipartBody.Part.createFormData("attachment", it.name, it.asRequestBody("image/*".toMediaTypeOrNull())) }

/** Shows a toast from any thread. */
internal fun toast(context: Context, text: String) =
    ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }

/** A tappable "label: chosen" row that opens a picker. */
@Composable
internal fun PickerRow(label: String, value: String?, onClick: () -> Unit) {
    // The whole row is the click target, and the label takes the free width so the chosen value
    // sits at the end.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = stitchOnSurfaceVariant)
        Text(value ?: "Selecionar", fontWeight = FontWeight.SemiBold)
    }
}

/** Options of the given mode: categories typed for it or for both. */
internal fun categoriesFor(mode: String, all: List<EntityOption>) = all.filter { it.type == mode || it.type == "both" }

@Suppress("UNCHECKED_CAST")
@Composable
fun AddTransactionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one service instance for the screen's lifetime instead of creating one per
    // recomposition.
    val api = remember { NetworkModule.retrofit.create(TransactionApi::class.java) }
    // Read once, when the screen is first composed; the same id goes to the options request and
    // into every transaction sent.
    val userId = remember { SessionManager.getInstance().getUserId() }
    // Holds the default FormOptionsResponse until the request below replaces it; after a failed or
    // refused request it is never replaced.
    var options by remember { mutableStateOf(FormOptionsResponse()) }
    // Holds either "expense" or "revenue", set by the chips below and sent as the type field; it
    // also filters the categories offered.
    val mode = remember { mutableStateOf("expense") }
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // LocalDate.toString gives the yyyy-MM-dd form the date field asks for; the text is sent
    // trimmed but is not otherwise checked.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var tags by remember { mutableStateOf("") }
    var paid by remember { mutableStateOf(true) }
    var isCardMode by remember { mutableStateOf(false) }
    // Account and card choices are kept separately, so switching between them keeps both; save
    // sends only the one that matches isCardMode.
    val selectedAccount = remember { mutableStateOf<EntityOption?>(null) }
    val selectedCard = remember { mutableStateOf<EntityOption?>(null) }
    val selectedCategory = remember { mutableStateOf<EntityOption?>(null) }
    val selectedSubcategory = remember { mutableStateOf<EntityOption?>(null) }
    val selectedPerson = remember { mutableStateOf<EntityOption?>(null) }
    val showAccountOrCardPicker = remember { mutableStateOf(false) }
    val showAllCategoriesPicker = remember { mutableStateOf(false) }
    val showPersonPicker = remember { mutableStateOf(false) }
    // Holds the cached copy made by copyAttachment, not the picked Uri itself.
    var attachment by remember { mutableStateOf<File?>(null) }
    // One line serves both load and save problems; a later problem overwrites the earlier message.
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // A cancelled pick returns a null Uri and leaves any current attachment as it is; a failed
    // copy sets the attachment to null.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) attachment = copyAttachment(context, uri)
    }

    // Keyed on Unit, so the options load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val response = api.getFormOptions(userId)
            // A refused reply keeps the default options and shows the server's message; if that
            // message is null, nothing is shown.
            if (response.success) options = response else message = response.message
        } catch (_: Exception) {
            message = "Falha ao carregar contas e categorias."
        }
    }

    // Validates the input, builds the request fields, then sends them in a coroutine; the result
    // decides between leaving the screen, queueing offline or showing a message.
    fun save() {
        val value = parseAmount(amount)
        // Rejects a zero, negative or unreadable amount, and a blank description, before anything
        // is sent.
        if (value == null || description.isBlank()) {
            message = "Informe o valor e a descrição."
            return
        }
        // An insertion-ordered map. The amount is the parsed Double's text, so "1.800" is sent as
        // "1800.0". Only one of card_id or account_id is added, picked by isCardMode, and neither
        // is added when that picker has no choice.
        val params = linkedMapOf(
            "user_id" to (userId ?: ""),
            "type" to mode.value,
            "amount" to value.toString(),
            "description" to description.trim(),
            "date" to date.trim(),
            "status" to if (paid) "paid" else "pending",
            "tags" to tags.trim(),
        )
        (if (isCardMode) selectedCard.value?.let { "card_id" to it.id } else selectedAccount.value?.let { "account_id" to it.id })
            ?.let { params += it }
        // Optional ids are added only when chosen, so an unset one is left out rather than sent
        // empty.
        selectedCategory.value?.let { params["category_id"] = it.id }
        selectedSubcategory.value?.let { params["subcategory_id"] = it.id }
        selectedPerson.value?.let { params["person_id"] = it.id }
        // Takes a snapshot of the attachment at tap time, so the request, the deletion and the
        // queue all use the same file even if the picker changes it meanwhile.
        val file = attachment
        // Disables the save button until the coroutine's finally block runs.
        saving = true
        scope.launch {
            try {
                val response = api.addTransaction(textParts(params), attachmentPart(file))
                if (response.success) {
                    // The cached copy is deleted only after the server accepts the transaction.
                    file?.delete()
                    toast(context, "Transação salva.")
                    onBack()
                } else {
                    message = response.message ?: "Não foi possível salvar."
                }
            } catch (e: IOException) {
                // An IOException is treated as no connection: the same fields go into the queue as
                // JSON along with the cached image's path, so that file is kept for the later
                // send.
                OfflineDatabaseHelper.getInstance().insertPendingTransaction(Gson().toJson(params), file?.absolutePath)
                // Asks for the background sync right after the row is queued, so the worker can
                // pick it up.
                SyncManager.syncNow(context)
                toast(context, "Sem conexão: a transação será enviada quando o servidor responder.")
                // The screen closes just as after a success, though the transaction is only
                // queued.
                onBack()
            } catch (e: Exception) {
                // Any other failure keeps the form open with the exception's text so the user can
                // retry; nothing is queued.
                message = e.message ?: "Não foi possível salvar."
            } finally {
                saving = false
            }
        }
    }

    ScreenScaffold(title = "Nova Transação", onBack = onBack) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching type clears the category and subcategory, since categories are
                // filtered by type. Choosing revenue also leaves card mode, because the card chip
                // exists only for expenses.
                listOf("expense" to "Despesa", "revenue" to "Receita").forEach { (key, label) ->
                    FilterChip(selected = mode.value == key, onClick = {
                        mode.value = key
                        selectedCategory.value = null
                        selectedSubcategory.value = null
                        if (key == "revenue") isCardMode = false
                    }, label = { Text(label) })
                }
            }
            OutlinedTextField(amount, { amount = it }, label = { Text("Valor") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("Descrição") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(date, { date = it }, label = { Text("Data (aaaa-mm-dd)") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !isCardMode, onClick = { isCardMode = false }, label = { Text("Conta") })
                if (mode.value == "expense") FilterChip(selected = isCardMode, onClick = { isCardMode = true }, label = { Text("Cartão") })
            }
            // The row's label and value follow isCardMode and show the current card or account
            // name; tapping toggles the list open or shut.
            PickerRow(if (isCardMode) "Cartão" else "Conta", (if (isCardMode) selectedCard else selectedAccount).value?.name) {
                showAccountOrCardPicker.value = !showAccountOrCardPicker.value
            }
            if (showAccountOrCardPicker.value) {
                val items = if (isCardMode) options.cards else options.accounts
                // A LazyColumn inside a verticalScroll column needs a bounded height; heightIn(max
                // = 240.dp) gives it one, where an unbounded height would make Compose throw.
                LazyColumn(modifier = Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Rows are keyed by option id, so ids must be unique within the list.
                    items(
                        items.size,
                        key = { items[it].id },
                        itemContent = CardOptionItemsContent(
                            items, (if (isCardMode) selectedCard else selectedAccount).value?.id, isCardMode,
                            selectedCard, selectedAccount, showAccountOrCardPicker
                        ) as @Composable LazyItemScope.(Int) -> Unit
                    )
                }
            }

            PickerRow("Categoria", selectedCategory.value?.name) { showAllCategoriesPicker.value = !showAllCategoriesPicker.value }
            if (showAllCategoriesPicker.value) {
                val cats = categoriesFor(mode.value, options.categories)
                LazyColumn(modifier = Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        cats.size,
                        key = CategoryOptionItemsKey({ (it as EntityOption).id }, cats),
                        contentType = CategoryOptionItemsContentType(CategoryOptionItemsNoContentType, cats),
                        itemContent = CategoryOptionItemsContent(
                            cats, selectedCategory, selectedSubcategory, showAllCategoriesPicker, mode
                        ) as @Composable LazyItemScope.(Int) -> Unit
                    )
                }
            }
            // Subcategories are matched to the chosen category by parent_id and recomputed on
            // every recomposition.
            val subs = options.subcategories.filter { it.parent_id == selectedCategory.value?.id }
            // When no subcategory matches, the chip row is not shown at all.
            if (subs.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip selects that subcategory; tapping the selected chip again
                    // does not clear it.
                    subs.forEach { sub ->
                        FilterChip(selected = selectedSubcategory.value?.id == sub.id,
                            onClick = { selectedSubcategory.value = sub }, label = { Text(sub.name) })
                    }
                }
            }

            PickerRow("Pessoa", selectedPerson.value?.name) { showPersonPicker.value = !showPersonPicker.value }
            if (showPersonPicker.value) {
                val people = options.people
                LazyColumn(modifier = Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        people.size,
                        key = PersonOptionItemsKey({ (it as EntityOption).id }, people),
                        contentType = PersonOptionItemsContentType(PersonOptionItemsNoContentType, people),
                        itemContent = PersonOptionItemsContent(people, selectedPerson, showPersonPicker) as @Composable LazyItemScope.(Int) -> Unit
                    )
                }
            }

            OutlinedTextField(tags, { tags = it }, label = { Text("Tags (separadas por vírgula)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pago", modifier = Modifier.weight(1f))
                Switch(checked = paid, onCheckedChange = { paid = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickImage.launch("image/*") }) { Text(if (attachment == null) "Anexar imagem" else "Trocar imagem") }
                // Removing drops the attachment from the next save; this button shows only while
                // an attachment is set.
                if (attachment != null) OutlinedButton(onClick = { attachment = null }) { Text("Remover anexo") }
            }
            message?.let { Text(it, color = stitchError) }
            // Disabled while a save is in flight, so one tap sends one request.
            Button(onClick = ::save, enabled = !saving, modifier = Modifier.fillMaxWidth()) { Text("Salvar") }
        }
    }
}
