/*
 * The JSON bodies of TransactionApi, with the server's field names.
 */
package com.example.financeapp.network

/**
 * Every property of the classes in this file has a default, so each class also gets a no-argument
 * constructor. Here success defaults to false, so a body without it counts as a failure.
 */
data class ApiResponse(val success: Boolean = false, val message: String? = null, val id: String? = null)

/**
 * Missing fields come out as empty strings, not null.
 */
data class UserInfo(val id: String = "", val name: String = "", val email: String = "")

/**
 * token and user stay null when the body leaves them out.
 */
data class LoginResponse(
    val success: Boolean = false,
    val message: String? = null,
    val token: String? = null,
    val user: UserInfo? = null,
)

/** An account, card, category, subcategory or person as a picker shows it. */
data class EntityOption(
    val id: String = "",
    val name: String = "",
    val type: String? = null,
    val parent_id: String? = null,
)

/**
 * Each *_id field has a matching *_name for display. A field the server omits falls back to type
 * "expense" and status "paid".
 */
data class TransactionInfo(
    val id: String = "",
    val description: String = "",
    val amount: Double = 0.0,
    val type: String = "expense",
    val date: String = "",
    val status: String = "paid",
    val account_id: String? = null,
    val account_name: String? = null,
    val card_id: String? = null,
    val card_name: String? = null,
    val category_id: String? = null,
    val category_name: String? = null,
    val subcategory_id: String? = null,
    val subcategory_name: String? = null,
    val person_id: String? = null,
    val person_name: String? = null,
    val tags: String? = null,
    /** The stored attachment's name, null when there is none. */
    val attachment: String? = null,
)

/**
 * created_at is kept as the server's string; nothing here parses it.
 */
data class NotificationItem(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val type: String = "info",
    val is_read: Boolean = false,
    val created_at: String = "",
)

/**
 * unread_count arrives on its own, so it need not match the is_read flags in notifications.
 */
data class NotificationsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val notifications: List<NotificationItem> = emptyList(),
    val unread_count: Int = 0,
)

/**
 * action has no default, so every request must name one. Of the classes here, only this one is
 * sent as a request body, through executeNotificationAction.
 */
data class NotificationActionRequest(
    val action: String,
    val notification_id: String? = null,
    val user_id: String? = null,
)

data class ManageCategory(val id: String = "", val name: String = "", val type: String = "expense")

/**
 * parent_id points to a ManageCategory id; it is empty when the server sends none.
 */
data class ManageSubcategory(
    val id: String = "",
    val name: String = "",
    val type: String = "expense",
    val parent_id: String = "",
)

data class ManageCategoriesResponse(
    val success: Boolean = false,
    val message: String? = null,
    val categories: List<ManageCategory> = emptyList(),
    val subcategories: List<ManageSubcategory> = emptyList(),
)

data class SubcategoryExtractTransaction(
    val id: String = "",
    val description: String = "",
    val date: String = "",
    val amount: Double = 0.0,
    /** "account" or "card". */
    val source: String = "account",
)

data class SubcategoryExtractItem(
    val id: String = "",
    val name: String = "",
    val parent_name: String = "",
    val total: Double = 0.0,
    val count: Int = 0,
    val percent: Double = 0.0,
    val transactions: List<SubcategoryExtractTransaction> = emptyList(),
)

/**
 * Both lists default to empty, so code can loop over them without null checks even on a failed
 * answer.
 */
data class SubcategoryExtractResponse(
    val success: Boolean = false,
    val message: String? = null,
    val grand_total: Double = 0.0,
    val total_count: Int = 0,
    val parent_options: List<ParentCategoryOption> = emptyList(),
    val subcategories: List<SubcategoryExtractItem> = emptyList(),
)

data class TagExtractItem(
    val tag: String = "",
    val total: Double = 0.0,
    val count: Int = 0,
    val percent: Double = 0.0,
)

/**
 * balance is taken as sent; it is not derived here from income and expenses.
 */
data class DashboardResponse(
    val success: Boolean = false,
    val message: String? = null,
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    val balance: Double = 0.0,
    val recent_transactions: List<TransactionInfo> = emptyList(),
)

/** What the transaction forms pick from. */
data class FormOptionsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val accounts: List<EntityOption> = emptyList(),
    val cards: List<EntityOption> = emptyList(),
    val categories: List<EntityOption> = emptyList(),
    val subcategories: List<EntityOption> = emptyList(),
    val people: List<EntityOption> = emptyList(),
)

/**
 * Shared by getTransactions and getPendingBills.
 */
data class TransactionsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val transactions: List<TransactionInfo> = emptyList(),
)

/**
 * An example of the balance rule: initial 1000, paid revenue 500, transfer out 200 and paid
 * expense 300 give a balance of 1000.
 */
data class AccountInfo(
    val id: String = "",
    val name: String = "",
    val initial_balance: Double = 0.0,
    /** Initial balance plus paid revenues and transfers in, less paid expenses and transfers out. */
    val balance: Double = 0.0,
)

data class AccountsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val accounts: List<AccountInfo> = emptyList(),
)

/** An account, person, category, subcategory (parent_id set) or card with its computed figures. */
data class ManageItem(
    val id: String = "",
    val name: String = "",
    val type: String? = null,
    val parent_id: String? = null,
    val initial_balance: Double? = null,
    val balance: Double? = null,
    val limit: Double? = null,
    val closing_day: Int? = null,
    val due_day: Int? = null,
    val current_competence: String? = null,
    val current_invoice: Double? = null,
    val target: Double? = null,
    val saved: Double? = null,
    val status: String? = null,
    val created_at: String? = null,
)

/**
 * The answer of getManageList for every entity.
 */
data class ManageListResponse(
    val success: Boolean = false,
    val message: String? = null,
    val items: List<ManageItem> = emptyList(),
)

/** A card's invoice for one competence month: what is left to pay, and whether it is closed. */
data class InvoiceResponse(
    val success: Boolean = false,
    val message: String? = null,
    val competence: String = "",
    val amount: Double = 0.0,
    val is_closed: Boolean = false,
)

/** One paid movement of an account: signed amount and the balance after it. */
data class BankExtractEntry(
    val id: String = "",
    val date: String = "",
    val description: String = "",
    val amount: Double = 0.0,
    val balance: Double = 0.0,
)

/** A report's answer: whether the server computed it, else why not. */
interface ApiResult {
    // When success is false, the report could not be computed, and message, which may be null,
    // gives the reason. Of the classes here, only BankExtractResponse, TotalsResponse,
    // TagExtractResponse and CashFlowResponse implement it.
    val success: Boolean
    val message: String?
}

/**
 * Each entry's balance is the running total after it: opening 100 with entries of +50 and -30
 * gives balances of 150 and 120.
 */
data class BankExtractResponse(
    override val success: Boolean = false,
    override val message: String? = null,
    val account_name: String = "",
    val opening_balance: Double = 0.0,
    val closing_balance: Double = 0.0,
    val entries: List<BankExtractEntry> = emptyList(),
) : ApiResult

/**
 * Used for category and person totals; percent is the item's share as the server reports it.
 */
data class TotalItem(
    val id: String = "",
    val name: String = "",
    val total: Double = 0.0,
    val count: Int = 0,
    val percent: Double = 0.0,
)

data class TotalsResponse(
    override val success: Boolean = false,
    override val message: String? = null,
    val total: Double = 0.0,
    val items: List<TotalItem> = emptyList(),
) : ApiResult

data class TagExtractResponse(
    override val success: Boolean = false,
    override val message: String? = null,
    val total: Double = 0.0,
    val items: List<TagExtractItem> = emptyList(),
) : ApiResult

/**
 * remaining is sent by the server, not computed here.
 */
data class BudgetInfo(
    val id: String = "",
    val category_id: String = "",
    val category_name: String = "",
    val limit: Double = 0.0,
    /** The category's expenses in the month. */
    val spent: Double = 0.0,
    val remaining: Double = 0.0,
)

data class BudgetsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val budgets: List<BudgetInfo> = emptyList(),
)

/** One month of the cash flow; balance runs on from the months before. */
data class CashFlowMonth(
    val month: String = "",
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    val balance: Double = 0.0,
)

/**
 * The months' running balance starts from opening_balance: opening 1000 and a month with income
 * 400 and expenses 300 give that month a balance of 1100.
 */
data class CashFlowResponse(
    override val success: Boolean = false,
    override val message: String? = null,
    val opening_balance: Double = 0.0,
    val months: List<CashFlowMonth> = emptyList(),
) : ApiResult
