/*
 * Backend stand-in (stubs/, not part of the app): a small in-memory HTTP server on 127.0.0.1 that
 * answers the paths of the app's TransactionApi under /api/mobile/ the way the real backend would,
 * computing every answer from what it stores. It starts from stubs/seed.json. A request's user is
 * the one of its Bearer token (an unknown token gets 401), else of X-User-Id, else of user_id.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

typealias Row = MutableMap<String, Any?>

class FinanceStubServer(private val seed: File = File("stubs/seed.json")) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tokens = mutableMapOf<String, String>()
    private var nextId = 1000
    private val readNotifications = mutableMapOf<String, MutableSet<String>>()
    private val deletedNotifications = mutableMapOf<String, MutableSet<String>>()

    /** While true the server is "down": every connection is dropped without an answer. */
    @Volatile var offline = false

    /** Attachments received, by stored file name. */
    val attachments = mutableMapOf<String, ByteArray>()

    /** Tables by name, each a list of rows; seeded from the file, changed by the requests. */
    val tables: MutableMap<String, MutableList<Row>> = mutableMapOf()

    class Request(val params: Map<String, String>, val files: Map<String, Pair<String, ByteArray>>, val userId: String?)

    private val routes: Map<String, (Request) -> Any> = mapOf(
        "login.php" to ::login,
        "manage_categories.php" to ::manageCategories,
        "dashboard.php" to ::dashboard,
        "notifications.php" to ::notifications,
        "notification_action.php" to ::notificationAction,
        "form_options.php" to ::formOptions,
        "add_transaction.php" to ::addTransaction,
        "transactions.php" to ::transactions,
        "edit_transaction.php" to ::editTransaction,
        "delete_transaction.php" to ::deleteTransaction,
        "settle_transaction.php" to ::settleTransaction,
        "accounts.php" to ::accounts,
        "transfer.php" to ::transfer,
        "manage_list.php" to ::manageList,
        "manage_save.php" to ::manageSave,
        "manage_delete.php" to ::manageDelete,
        "card_invoice.php" to ::cardInvoice,
        "pay_card_invoice.php" to ::payCardInvoice,
        "bank_extract.php" to ::bankExtract,
        "category_extract.php" to { r -> totals(r, "category_id", "categories") },
        "person_extract.php" to { r -> totals(r, "person_id", "people") },
        "tag_extract.php" to ::tagExtract,
        "subcategory_extract.php" to ::subcategoryExtract,
        "budgets.php" to ::budgets,
        "save_budget.php" to ::saveBudget,
        "delete_budget.php" to { r -> if (table("budgets").removeIf { it["id"] == r.params["id"] && it["user_id"] == r.userId }) mapOf("success" to true) else fail("Orçamento não encontrado.") },
        "goal_deposit.php" to ::goalDeposit,
        "pending_bills.php" to ::pendingBills,
        "cash_flow.php" to ::cashFlow,
        "app_update.php" to ::appUpdate,
    )

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/mobile/"

    /** Back to the seed's data. */
    fun reset() = synchronized(this) {
        tables.clear()
        tables += gson.fromJson<MutableMap<String, MutableList<Row>>>(
            seed.readText(), object : TypeToken<MutableMap<String, MutableList<Row>>>() {}.type
        )
        offline = false
        readNotifications.clear()
        attachments.clear()
        deletedNotifications.clear()
    }

    /** The update package, written at start: bytes from a fixed seed, long enough to pass the app's size check. */
    private val packageBytes = ByteArray(600_000).also { java.util.Random(31).nextBytes(it) }
    private val packageSha = java.security.MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) }
    val packageFile: File = File.createTempFile("financeapp-update", ".apk").apply { deleteOnExit(); writeBytes(packageBytes) }

    private fun updateConfig() = table("app_update").first()

    private fun updateInfo(): Map<String, Any?> {
        val c = updateConfig()
        val name = c["version_name"]
        val root = baseUrl.removeSuffix("api/mobile/")
        return mapOf(
            "success" to true, "version_name" to name, "version_code" to num(c["version_code"]).toInt(),
            "apk_filename" to "Ahorro-v$name.apk", "download_url" to "${root}download-app/Ahorro-v$name.apk",
            "fallback_url" to "${root}download-app/Ahorro.apk", "size_mb" to "%.1f".format(java.util.Locale.US, packageFile.length() / 1048576.0),
            "size_bytes" to packageFile.length(), "sha256" to (c["sha256"] ?: packageSha),
            "release_notes" to c["release_notes"], "mandatory" to c["mandatory"],
        )
    }

    /** app_update.php answers from the config unless api_enabled is off (the app then tries the page). */
    private fun appUpdate(r: Request): Any =
        if (updateConfig()["api_enabled"] == true) updateInfo() else fail("Indisponível")

    init {
        reset()
        server.createContext("/app-android.php") { ex ->
            if (offline) return@createContext ex.close()
            val info = synchronized(this) { updateInfo() }
            if (updateConfig()["fallback_format"] == "html") {
                val html = "<html><body><h1>Baixe o app</h1><a href=\"download-app/${info["apk_filename"]}\">${info["apk_filename"]}</a>" +
                    " <p>Build ${info["version_code"]} - ${info["size_mb"]} MB</p></body></html>"
                ex.responseHeaders.add("Content-Type", "text/html")
                val bytes = html.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            } else send(ex, 200, info)
        }
        server.createContext("/download-app/") { ex ->
            if (offline) return@createContext ex.close()
            val status = num(updateConfig()["download_status"]).toInt()
            if (status == 200) send(ex, 200, packageFile.readBytes()) else send(ex, status, fail("Erro $status"))
        }
        server.createContext("/api/mobile/") { ex -> synchronized(this) { handle(ex) } }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start(): FinanceStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun table(name: String): MutableList<Row> = tables.getOrPut(name) { mutableListOf() }

    fun rows(name: String, userId: String?): List<Row> = table(name).filter { it["user_id"] == userId }

    fun insert(name: String, row: Row): Row = synchronized(this) {
        row["id"] = (nextId++).toString()
        table(name).add(row)
        row
    }

    private fun handle(ex: HttpExchange) {
        if (offline) return ex.close()
        try {
            val path = ex.requestURI.path.removePrefix("/api/mobile/")
            val route = routes[path] ?: return send(ex, 404, fail("Not found: $path"))
            val params = mutableMapOf<String, String>()
            ex.requestURI.rawQuery?.let { params += decodeForm(it) }
            val files = mutableMapOf<String, Pair<String, ByteArray>>()
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            when {
                type.startsWith("application/x-www-form-urlencoded") -> params += decodeForm(String(body))
                type.startsWith("application/json") -> JsonParser.parseString(String(body)).asJsonObject.entrySet()
                    .filter { !it.value.isJsonNull }.forEach { params[it.key] = it.value.asString }
                type.startsWith("multipart/form-data") -> parseMultipart(body, type.substringAfter("boundary="), params, files)
            }
            val auth = ex.requestHeaders.getFirst("Authorization")
            val userId = if (auth != null) {
                tokens[auth.removePrefix("Bearer ").trim()]
                    ?: return send(ex, 401, fail("Token inválido"))
            } else {
                ex.requestHeaders.getFirst("X-User-Id") ?: params["user_id"]
            }
            if (path != "login.php" && table("users").none { it["id"] == userId }) {
                return send(ex, 401, fail("Não autenticado"))
            }
            send(ex, 200, route(Request(params, files, userId)))
        } catch (e: Exception) {
            send(ex, 500, fail(e.message ?: e.toString()))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = (if (body is ByteArray) body else gson.toJson(body).toByteArray())
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decodeForm(s: String): Map<String, String> = s.split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun parseMultipart(
        body: ByteArray, boundary: String,
        params: MutableMap<String, String>, files: MutableMap<String, Pair<String, ByteArray>>
    ) {
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) files[name] = fileName to content.toByteArray(Charsets.ISO_8859_1)
            else params[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }

    private fun login(r: Request): Any {
        val user = table("users").firstOrNull {
            (it["email"] as String).equals(r.params["email"]?.trim(), ignoreCase = true)
        }
        if (user == null || user["password"] != r.params["password"]) {
            return fail("E-mail ou senha incorretos.")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user["id"] as String
        return mapOf(
            "success" to true, "token" to token,
            "user" to mapOf("id" to user["id"], "name" to user["name"], "email" to user["email"])
        )
    }

    private fun manageCategories(r: Request): Any = mapOf(
        "success" to true,
        "categories" to rows("categories", r.userId),
        "subcategories" to rows("subcategories", r.userId),
    )

    private fun name(table: String, id: Any?): String? = id?.let { table(table).firstOrNull { r -> r["id"] == it }?.get("name") as String? }

    private fun numOrNull(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.replace(",", ".").toDoubleOrNull()
        else -> null
    }

    private fun num(v: Any?): Double = numOrNull(v) ?: 0.0

    /** A stored transaction as the app's TransactionInfo, with the names of what it points at. */
    fun txInfo(t: Row): Map<String, Any?> = t + mapOf(
        "amount" to num(t["amount"]),
        "account_name" to name("accounts", t["account_id"]),
        "card_name" to name("cards", t["card_id"]),
        "category_name" to name("categories", t["category_id"]),
        "subcategory_name" to name("subcategories", t["subcategory_id"]),
        "person_name" to name("people", t["person_id"]),
    )

    private fun inMonth(t: Row, month: String?) = (t["date"] as String? ?: "").startsWith(month ?: "")

    private fun sum(rows: List<Row>, type: String) = rows.filter { it["type"] == type }.sumOf { num(it["amount"]) }

    private fun dashboard(r: Request): Any {
        val all = rows("transactions", r.userId)
        val month = all.filter { inMonth(it, r.params["month"]) }
        val income = sum(month, "revenue")
        val expenses = sum(month, "expense")
        return mapOf(
            "success" to true, "income" to income, "expenses" to expenses, "balance" to income - expenses,
            "recent_transactions" to all.sortedWith(compareByDescending<Row> { it["date"] as String }.thenByDescending { (it["id"] as String).toInt() })
                .take(10).map(::txInfo),
        )
    }

    /** Pending bills due within three days (or overdue) become notifications, minus the deleted ones. */
    private fun userNotifications(userId: String?): List<Map<String, Any?>> {
        val today = LocalDate.now()
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        val read = readNotifications[userId].orEmpty()
        return rows("transactions", userId)
            .filter { it["status"] == "pending" && !LocalDate.parse(it["date"] as String).isAfter(today.plusDays(3)) }
            .map { t ->
                val id = "bill-${t["id"]}"
                val due = LocalDate.parse(t["date"] as String)
                val toReceive = t["type"] == "revenue"
                mapOf(
                    "id" to id,
                    "title" to if (toReceive) "Conta a receber" else "Conta a pagar",
                    "message" to "${t["description"]}: R$ %.2f ${if (due.isBefore(today)) "venceu" else "vence"} em %s".format(num(t["amount"]), due.format(fmt)),
                    "type" to if (due.isBefore(today)) "danger" else "warning",
                    "is_read" to (id in read),
                    "created_at" to due.format(fmt),
                )
            }
            .filter { it["id"] !in deletedNotifications[userId].orEmpty() }
    }

    private fun notifications(r: Request): Any {
        val list = userNotifications(r.userId)
        return mapOf("success" to true, "notifications" to list, "unread_count" to list.count { it["is_read"] == false })
    }

    private fun notificationAction(r: Request): Any {
        val id = r.params["notification_id"]
        val userId = r.userId ?: ""
        when (r.params["action"]) {
            "mark_read" -> readNotifications.getOrPut(userId) { mutableSetOf() } += id ?: ""
            "mark_all_read" -> readNotifications.getOrPut(userId) { mutableSetOf() } += userNotifications(userId).map { it["id"] as String }
            "delete" -> deletedNotifications.getOrPut(userId) { mutableSetOf() } += id ?: ""
            else -> return fail("Ação desconhecida")
        }
        return mapOf("success" to true)
    }

    private fun options(table: String, userId: String?) = rows(table, userId).map {
        mapOf("id" to it["id"], "name" to it["name"], "type" to it["type"], "parent_id" to it["parent_id"])
    }

    private fun formOptions(r: Request): Any = mapOf(
        "success" to true,
        "accounts" to options("accounts", r.userId),
        "cards" to options("cards", r.userId),
        "categories" to options("categories", r.userId),
        "subcategories" to options("subcategories", r.userId),
        "people" to options("people", r.userId),
    )

    private fun owned(table: String, id: String?, userId: String?) = id.isNullOrBlank() || rows(table, userId).any { it["id"] == id }

    /** Checks a transaction's fields; null when they are valid, else the message. */
    private fun invalidTransaction(p: Map<String, String?>, userId: String?): String? = when {
        num(p["amount"]) <= 0.0 -> "Valor inválido."
        p["description"].isNullOrBlank() -> "Descrição obrigatória."
        runCatching { LocalDate.parse(p["date"]) }.isFailure -> "Data inválida."
        p["account_id"].isNullOrBlank() && p["card_id"].isNullOrBlank() -> "Escolha uma conta ou um cartão."
        !owned("accounts", p["account_id"], userId) || !owned("cards", p["card_id"], userId) ||
            !owned("categories", p["category_id"], userId) || !owned("subcategories", p["subcategory_id"], userId) ||
            !owned("people", p["person_id"], userId) -> "Registro não encontrado."
        else -> null
    }

    private val transactionFields = listOf(
        "type", "description", "date", "status", "account_id", "card_id",
        "category_id", "subcategory_id", "person_id", "tags",
    )

    private fun fail(message: String) = mapOf("success" to false, "message" to message)

    private fun storeAttachment(r: Request, row: Row) = r.files["attachment"]?.let { (name, bytes) ->
        val stored = "${UUID.randomUUID()}-$name"
        attachments[stored] = bytes
        row["attachment"] = stored
    }

    private fun addTransaction(r: Request): Any {
        invalidTransaction(r.params, r.userId)?.let { return fail(it) }
        val row: Row = mutableMapOf("user_id" to r.userId, "amount" to num(r.params["amount"]))
        transactionFields.forEach { f -> row[f] = r.params[f]?.takeIf { it.isNotBlank() } }
        row["type"] = row["type"] ?: "expense"
        row["status"] = row["status"] ?: "paid"
        storeAttachment(r, row)
        return mapOf("success" to true, "id" to insert("transactions", row)["id"])
    }

    private fun ownTransaction(r: Request) = rows("transactions", r.userId).firstOrNull { it["id"] == r.params["id"] }

    private fun transactions(r: Request): Any = mapOf(
        "success" to true,
        "transactions" to rows("transactions", r.userId).filter { inMonth(it, r.params["month"]) }
            .sortedByDescending { it["date"] as String }.map(::txInfo),
    )

    /** Changes the fields that are sent; blank ids clear a link, remove_attachment=1 drops the file. */
    private fun editTransaction(r: Request): Any {
        val tx = ownTransaction(r) ?: return fail("Transação não encontrada.")
        val merged = tx.mapValues { it.value?.toString() } + r.params
        invalidTransaction(merged, r.userId)?.let { return fail(it) }
        transactionFields.filter { it in r.params }.forEach { f -> tx[f] = r.params[f]?.takeIf { it.isNotBlank() } }
        r.params["amount"]?.let { tx["amount"] = num(it) }
        if (r.params["remove_attachment"] == "1") tx["attachment"] = null
        storeAttachment(r, tx)
        return mapOf("success" to true)
    }

    private fun deleteTransaction(r: Request): Any {
        val tx = ownTransaction(r) ?: return fail("Transação não encontrada.")
        table("transactions").remove(tx)
        return mapOf("success" to true)
    }

    private fun settleTransaction(r: Request): Any {
        val tx = ownTransaction(r) ?: return fail("Transação não encontrada.")
        tx["status"] = "paid"
        return mapOf("success" to true)
    }

    fun balance(account: Row): Double {
        val id = account["id"]
        val paid = table("transactions").filter { it["account_id"] == id && it["status"] == "paid" }
        val transfers = table("transfers")
        return num(account["initial_balance"]) + sum(paid, "revenue") - sum(paid, "expense") +
            transfers.filter { it["to_account_id"] == id }.sumOf { num(it["amount"]) } -
            transfers.filter { it["from_account_id"] == id }.sumOf { num(it["amount"]) }
    }

    private fun accounts(r: Request): Any = mapOf(
        "success" to true,
        "accounts" to rows("accounts", r.userId).map { it + mapOf("balance" to balance(it)) },
    )

    private fun transfer(r: Request): Any {
        val from = r.params["from_account_id"]
        val to = r.params["to_account_id"]
        return when {
            !owned("accounts", from, r.userId) || !owned("accounts", to, r.userId) || from.isNullOrBlank() || to.isNullOrBlank() -> fail("Conta não encontrada.")
            from == to -> fail("Escolha contas diferentes.")
            num(r.params["amount"]) <= 0.0 -> fail("Valor inválido.")
            r.params["date"]?.let { runCatching { LocalDate.parse(it) }.isFailure } == true -> fail("Data inválida.")
            else -> mapOf("success" to true, "id" to insert("transfers", mutableMapOf(
                "user_id" to r.userId, "from_account_id" to from, "to_account_id" to to, "amount" to num(r.params["amount"]),
                "date" to (r.params["date"] ?: LocalDate.now().toString()), "description" to r.params["description"],
            ))["id"])
        }
    }

    /** A card purchase after the closing day falls into the next month's invoice. */
    fun competenceOf(date: LocalDate, closingDay: Int): String =
        (if (date.dayOfMonth > closingDay) date.plusMonths(1) else date).toString().substring(0, 7)

    /** What is left to pay on a card's invoice: its purchases in the competence less the payments. */
    fun invoiceAmount(card: Row, competence: String): Double {
        val closing = num(card["closing_day"]).toInt()
        val purchases = table("transactions").filter {
            it["card_id"] == card["id"] && competenceOf(LocalDate.parse(it["date"] as String), closing) == competence
        }
        val paid = table("invoice_payments").filter { it["card_id"] == card["id"] && it["competence"] == competence }
        return sum(purchases, "expense") - sum(purchases, "revenue") - paid.sumOf { num(it["amount"]) }
    }

    private fun isClosed(cardId: Any?, competence: String?) =
        table("invoice_closures").any { it["card_id"] == cardId && it["competence"] == competence }

    private val manageTables = mapOf(
        "accounts" to listOf("accounts"), "people" to listOf("people"),
        "categories" to listOf("categories", "subcategories"), "cards" to listOf("cards"),
        "goals" to listOf("goals"), "members" to listOf("members"), "notes" to listOf("notes"),
    )

    private fun manageList(r: Request): Any {
        val tablesOf = manageTables[r.params["entity"]] ?: return fail("Entidade desconhecida.")
        val items = tablesOf.flatMap { rows(it, r.userId) }.map { row ->
            when (r.params["entity"]) {
                "accounts" -> row + mapOf("balance" to balance(row))
                "cards" -> {
                    val comp = competenceOf(LocalDate.now(), num(row["closing_day"]).toInt())
                    row + mapOf("current_competence" to comp, "current_invoice" to invoiceAmount(row, comp))
                }
                else -> row
            }
        }
        return mapOf("success" to true, "items" to items)
    }

    private val numericFields = setOf("initial_balance", "limit", "closing_day", "due_day", "target", "saved")

    private fun manageSave(r: Request): Any {
        val entity = r.params["entity"]
        val tablesOf = manageTables[entity] ?: return fail("Entidade desconhecida.")
        val name = r.params["name"]?.trim()
        if (name.isNullOrEmpty()) return fail("Informe o nome.")
        val parentId = r.params["parent_id"]?.takeIf { it.isNotBlank() }
        val parent = parentId?.let { id -> rows("categories", r.userId).firstOrNull { it["id"] == id } ?: return fail("Categoria pai não encontrada.") }
        if (entity == "members" && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(name)) return fail("E-mail inválido.")
        if (entity == "members" && rows("members", r.userId).any { it["name"] == name }) return fail("Este e-mail já foi convidado.")
        val fields = r.params - setOf("entity", "user_id", "id")
        if (fields.any { (k, v) -> k in numericFields && v.isNotBlank() && numOrNull(v) == null }) return fail("Valor inválido.")
        val row = r.params["id"]?.let { id ->
            tablesOf.flatMap { rows(it, r.userId) }.firstOrNull { it["id"] == id } ?: return fail("Registro não encontrado.")
        } ?: insert(if (parent != null) "subcategories" else tablesOf[0], mutableMapOf("user_id" to r.userId))
        fields.forEach { (k, v) -> row[k] = if (k in numericFields) num(v) else v.takeIf { it.isNotBlank() } }
        row["name"] = name
        if (parent != null) row["type"] = parent["type"]
        if (entity == "members") row["status"] = row["status"] ?: "Convite pendente"
        if (entity == "notes") row["created_at"] = row["created_at"] ?: LocalDate.now().toString()
        return mapOf("success" to true, "id" to row["id"])
    }

    private fun manageDelete(r: Request): Any {
        val tablesOf = manageTables[r.params["entity"]] ?: return fail("Entidade desconhecida.")
        val id = r.params["id"]
        if (tablesOf.none { t -> table(t).removeIf { it["id"] == id && it["user_id"] == r.userId } }) return fail("Registro não encontrado.")
        table("subcategories").removeIf { it["parent_id"] == id && r.params["entity"] == "categories" }
        return mapOf("success" to true)
    }

    private fun ownCard(r: Request) = rows("cards", r.userId).firstOrNull { it["id"] == r.params["card_id"] }

    private fun cardInvoice(r: Request): Any {
        val card = ownCard(r) ?: return fail("Cartão não encontrado.")
        val comp = r.params["competence"] ?: return fail("Competência obrigatória.")
        return mapOf("success" to true, "competence" to comp, "amount" to invoiceAmount(card, comp), "is_closed" to isClosed(card["id"], comp))
    }

    /** The payment becomes a paid expense on the account and lowers what is left on the invoice. */
    private fun payCardInvoice(r: Request): Any {
        val card = ownCard(r) ?: return fail("Cartão não encontrado.")
        val comp = r.params["competence"] ?: return fail("Competência obrigatória.")
        val amount = num(r.params["amount"])
        if (amount <= 0.0) return fail("Valor inválido.")
        if (!owned("accounts", r.params["account_id"], r.userId) || r.params["account_id"].isNullOrBlank()) return fail("Conta não encontrada.")
        insert("transactions", mutableMapOf(
            "user_id" to r.userId, "type" to "expense", "amount" to amount, "status" to "paid",
            "description" to "Pagamento fatura ${card["name"]} $comp", "date" to LocalDate.now().toString(),
            "account_id" to r.params["account_id"],
        ))
        insert("invoice_payments", mutableMapOf("user_id" to r.userId, "card_id" to card["id"], "competence" to comp, "amount" to amount))
        if (r.params["close_invoice"] == "1" && !isClosed(card["id"], comp)) {
            insert("invoice_closures", mutableMapOf("user_id" to r.userId, "card_id" to card["id"], "competence" to comp))
        }
        return mapOf("success" to true)
    }

    /** Share of a total, to one decimal. */
    private fun percent(part: Double, whole: Double) = if (whole > 0) Math.round(part / whole * 1000) / 10.0 else 0.0

    private fun monthExpenses(r: Request) =
        rows("transactions", r.userId).filter { it["type"] == "expense" && inMonth(it, r.params["month"]) }

    private fun bankExtract(r: Request): Any {
        val account = rows("accounts", r.userId).firstOrNull { it["id"] == r.params["account_id"] } ?: return fail("Conta não encontrada.")
        val id = account["id"]
        val moves = table("transactions").filter { it["account_id"] == id && it["status"] == "paid" }.map {
            Triple(it, it["description"], if (it["type"] == "revenue") num(it["amount"]) else -num(it["amount"]))
        } + table("transfers").filter { it["from_account_id"] == id || it["to_account_id"] == id }.map {
            Triple(it, it["description"] ?: "Transferência", if (it["to_account_id"] == id) num(it["amount"]) else -num(it["amount"]))
        }
        val month = r.params["month"] ?: ""
        val sorted = moves.sortedWith(compareBy<Triple<Row, Any?, Double>> { it.first["date"] as String }.thenBy { (it.first["id"] as String).toInt() })
        var running = num(account["initial_balance"]) + sorted.filter { (it.first["date"] as String) < month }.sumOf { it.third }
        val opening = running
        val entries = sorted.filter { inMonth(it.first, month) }.map { (row, description, amount) ->
            running += amount
            mapOf("id" to row["id"], "date" to row["date"], "description" to description, "amount" to amount, "balance" to running)
        }
        return mapOf("success" to true, "account_name" to account["name"], "opening_balance" to opening,
            "closing_balance" to running, "entries" to entries)
    }

    /** The month's expenses grouped by a link (category or person), largest first; only one link's when it is given. */
    private fun totals(r: Request, link: String, table: String): Any {
        val expenses = monthExpenses(r).filter { r.params[link].isNullOrBlank() || it[link] == r.params[link] }
        val total = expenses.sumOf { num(it["amount"]) }
        val items = expenses.groupBy { it[link] as String? }.map { (id, list) ->
            val sum = list.sumOf { num(it["amount"]) }
            mapOf("id" to (id ?: ""), "name" to (name(table, id) ?: "Sem ${if (table == "people") "pessoa" else "categoria"}"),
                "total" to sum, "count" to list.size, "percent" to percent(sum, total))
        }.sortedByDescending { it["total"] as Double }
        return mapOf("success" to true, "total" to total, "items" to items)
    }

    private fun tagExtract(r: Request): Any {
        val byTag = monthExpenses(r).flatMap { t ->
            (t["tags"] as String? ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct().map { it to t }
        }.groupBy({ it.first }, { it.second })
        val total = byTag.values.flatten().distinct().sumOf { num(it["amount"]) }
        val items = byTag.map { (tag, list) ->
            val sum = list.sumOf { num(it["amount"]) }
            mapOf("tag" to tag, "total" to sum, "count" to list.size, "percent" to percent(sum, total))
        }.sortedByDescending { it["total"] as Double }
        return mapOf("success" to true, "total" to total, "items" to items)
    }

    /** Transactions of one type in the month by subcategory; include_cards=0 keeps account ones only. */
    private fun subcategoryExtract(r: Request): Any {
        val categoryId = r.params["category_id"]?.takeIf { it.isNotBlank() }
        val txs = rows("transactions", r.userId).filter {
            inMonth(it, r.params["month"]) && it["type"] == r.params["type"] &&
                (r.params["include_cards"] == "1" || it["card_id"] == null) && (categoryId == null || it["category_id"] == categoryId)
        }
        val grand = txs.sumOf { num(it["amount"]) }
        val groups = txs.groupBy { (it["subcategory_id"] as String?) ?: "none-${it["category_id"]}" }.map { (id, list) ->
            val sum = list.sumOf { num(it["amount"]) }
            mapOf(
                "id" to id, "name" to (name("subcategories", id) ?: "Sem subcategoria"),
                "parent_name" to (name("categories", list[0]["category_id"]) ?: ""),
                "total" to sum, "count" to list.size, "percent" to percent(sum, grand),
                "transactions" to list.map {
                    mapOf("id" to it["id"], "description" to it["description"], "date" to it["date"], "amount" to num(it["amount"]),
                        "source" to if (it["card_id"] != null) "card" else "account")
                },
            )
        }.sortedByDescending { it["total"] as Double }
        return mapOf(
            "success" to true, "grand_total" to grand, "total_count" to txs.size, "subcategories" to groups,
            "parent_options" to rows("categories", r.userId).map { mapOf("id" to it["id"], "name" to it["name"], "type" to it["type"]) },
        )
    }

    private fun budgets(r: Request): Any = mapOf("success" to true, "budgets" to rows("budgets", r.userId).map { b ->
        val spent = monthExpenses(r).filter { it["category_id"] == b["category_id"] }.sumOf { num(it["amount"]) }
        mapOf("id" to b["id"], "category_id" to b["category_id"], "category_name" to name("categories", b["category_id"]),
            "limit" to num(b["limit"]), "spent" to spent, "remaining" to num(b["limit"]) - spent)
    })

    /** One budget per category: a second one for the same category changes its limit. */
    private fun saveBudget(r: Request): Any {
        val categoryId = r.params["category_id"]
        if (categoryId.isNullOrBlank() || !owned("categories", categoryId, r.userId)) return fail("Categoria não encontrada.")
        if (num(r.params["limit"]) <= 0.0) return fail("Limite inválido.")
        val row = rows("budgets", r.userId).firstOrNull { it["category_id"] == categoryId }
            ?: insert("budgets", mutableMapOf("user_id" to r.userId, "category_id" to categoryId))
        row["limit"] = num(r.params["limit"])
        return mapOf("success" to true, "id" to row["id"])
    }

    private fun goalDeposit(r: Request): Any {
        val goal = rows("goals", r.userId).firstOrNull { it["id"] == r.params["id"] } ?: return fail("Meta não encontrada.")
        if (num(r.params["amount"]) <= 0.0) return fail("Valor inválido.")
        goal["saved"] = num(goal["saved"]) + num(r.params["amount"])
        return mapOf("success" to true)
    }

    private fun pendingBills(r: Request): Any = mapOf("success" to true, "transactions" to
        rows("transactions", r.userId).filter { it["status"] == "pending" }.sortedBy { it["date"] as String }.map(::txInfo))

    /** Five months before the given one to two after: income, expenses and the balance carried on. */
    private fun cashFlow(r: Request): Any {
        val center = java.time.YearMonth.parse(r.params["month"])
        val months = (-5..2).map { center.plusMonths(it.toLong()).toString() }
        val txs = rows("transactions", r.userId)
        var balance = rows("accounts", r.userId).sumOf { num(it["initial_balance"]) } +
            txs.filter { (it["date"] as String) < months[0] }.let { sum(it, "revenue") - sum(it, "expense") }
        val opening = balance
        val flow = months.map { m ->
            val inMonth = txs.filter { inMonth(it, m) }
            val income = sum(inMonth, "revenue")
            val expenses = sum(inMonth, "expense")
            balance += income - expenses
            mapOf("month" to m, "income" to income, "expenses" to expenses, "balance" to balance)
        }
        return mapOf("success" to true, "opening_balance" to opening, "months" to flow)
    }
}
