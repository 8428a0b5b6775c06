/*
 * The backend's JSON API under <base>/api/mobile/. The user travels as a Bearer token and
 * X-User-Id (NetworkModule's interceptor) and, where the server asks for it, as user_id.
 */
package com.example.financeapp.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * The paths are relative, so they resolve against the Retrofit base URL. Every call is a suspend
 * function that returns the parsed body, and Retrofit throws HttpException for a non-2xx status
 * instead of returning a body.
 */
interface TransactionApi {
    /**
     * Form-encoded, so email and password go in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("login.php")
    suspend fun login(@Field("email") email: String, @Field("password") password: String): LoginResponse

    @GET("notifications.php")
    suspend fun getNotifications(@Query("user_id") userId: String?): NotificationsResponse

    /**
     * The only JSON body here; NotificationActionRequest is written by whichever converter
     * Retrofit was built with.
     */
    @POST("notification_action.php")
    suspend fun executeNotificationAction(@Body request: NotificationActionRequest): ApiResponse

    /**
     * Each map entry becomes a part named by its key. A null attachment adds no part, so the same
     * call serves transactions without a file.
     */
    @Multipart
    @POST("add_transaction.php")
    suspend fun addTransaction(
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part attachment: MultipartBody.Part?
    ): ApiResponse

    @GET("manage_categories.php")
    suspend fun getManageCategories(@Query("user_id") userId: String?): ManageCategoriesResponse

    /**
     * include_cards takes a string flag whose text the caller chooses; no Boolean is converted
     * here.
     */
    @GET("subcategory_extract.php")
    suspend fun getSubcategoryExtract(
        @Query("user_id") userId: String?,
        @Query("month") month: String,
        @Query("type") type: String,
        @Query("category_id") categoryId: String?,
        @Query("include_cards") sourceFlag: String
    ): SubcategoryExtractResponse

    @GET("dashboard.php")
    suspend fun getDashboard(@Query("user_id") userId: String?, @Query("month") month: String): DashboardResponse

    @GET("form_options.php")
    suspend fun getFormOptions(@Query("user_id") userId: String?): FormOptionsResponse

    @GET("transactions.php")
    suspend fun getTransactions(@Query("user_id") userId: String?, @Query("month") month: String): TransactionsResponse

    /**
     * The same multipart shape as addTransaction, with the same rule for a null attachment.
     */
    @Multipart
    @POST("edit_transaction.php")
    suspend fun updateTransaction(
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part attachment: MultipartBody.Part?
    ): ApiResponse

    @FormUrlEncoded
    @POST("delete_transaction.php")
    suspend fun deleteTransaction(@Field("user_id") userId: String?, @Field("id") id: String): ApiResponse

    @FormUrlEncoded
    @POST("settle_transaction.php")
    suspend fun settleTransaction(@Field("user_id") userId: String?, @Field("id") id: String): ApiResponse

    @GET("accounts.php")
    suspend fun getAccounts(@Query("user_id") userId: String?): AccountsResponse

    /**
     * amount is a String, so the caller decides the number's format before it is sent.
     */
    @FormUrlEncoded
    @POST("transfer.php")
    suspend fun transfer(
        @Field("user_id") userId: String?,
        @Field("from_account_id") fromAccountId: String,
        @Field("to_account_id") toAccountId: String,
        @Field("amount") amount: String,
        @Field("date") date: String,
        @Field("description") description: String
    ): ApiResponse

    /** entity: accounts, people, categories (subcategories included) or cards. */
    @GET("manage_list.php")
    suspend fun getManageList(@Query("user_id") userId: String?, @Query("entity") entity: String): ManageListResponse

    /** Creates the item, or changes the one whose id is among the fields. */
    @FormUrlEncoded
    @POST("manage_save.php")
    suspend fun saveManageItem(
        @Field("user_id") userId: String?,
        @Field("entity") entity: String,
        @FieldMap fields: Map<String, String>
    ): ApiResponse

    @FormUrlEncoded
    @POST("manage_delete.php")
    suspend fun deleteManageItem(@Field("user_id") userId: String?, @Field("entity") entity: String, @Field("id") id: String): ApiResponse

    @GET("card_invoice.php")
    suspend fun getCardInvoice(
        @Query("user_id") userId: String?,
        @Query("card_id") cardId: String,
        @Query("competence") competence: String
    ): InvoiceResponse

    /**
     * Every value, including amount and the close flag, goes as text in the form body.
     */
    @FormUrlEncoded
    @POST("pay_card_invoice.php")
    suspend fun payCardInvoice(
        @Field("user_id") userId: String?,
        @Field("card_id") cardId: String,
        @Field("competence") competence: String,
        @Field("amount") amount: String,
        @Field("account_id") accountId: String,
        @Field("close_invoice") closeInvoice: String
    ): ApiResponse

    @GET("bank_extract.php")
    suspend fun getBankExtract(
        @Query("user_id") userId: String?,
        @Query("account_id") accountId: String,
        @Query("month") month: String
    ): BankExtractResponse

    /** The month's expenses by category. */
    @GET("category_extract.php")
    suspend fun getCategoryExtract(@Query("user_id") userId: String?, @Query("month") month: String): TotalsResponse

    /** The month's expenses by person; only one person's when [personId] is given. */
    @GET("person_extract.php")
    suspend fun getPersonExtract(
        @Query("user_id") userId: String?, @Query("month") month: String, @Query("person_id") personId: String? = null,
    ): TotalsResponse

    /** The month's expenses by tag. */
    @GET("tag_extract.php")
    suspend fun getTagExtract(@Query("user_id") userId: String?, @Query("month") month: String): TagExtractResponse

    @GET("budgets.php")
    suspend fun getBudgets(@Query("user_id") userId: String?, @Query("month") month: String): BudgetsResponse

    /**
     * limit is text, formatted by the caller like the other amounts.
     */
    @FormUrlEncoded
    @POST("save_budget.php")
    suspend fun saveBudget(@Field("user_id") userId: String?, @Field("category_id") categoryId: String, @Field("limit") limit: String): ApiResponse

    @FormUrlEncoded
    @POST("delete_budget.php")
    suspend fun deleteBudget(@Field("user_id") userId: String?, @Field("id") id: String): ApiResponse

    @FormUrlEncoded
    @POST("goal_deposit.php")
    suspend fun depositGoal(@Field("user_id") userId: String?, @Field("id") id: String, @Field("amount") amount: String): ApiResponse

    /** Every pending transaction, to pay (expense) and to receive (revenue), by due date. */
    @GET("pending_bills.php")
    suspend fun getPendingBills(@Query("user_id") userId: String?): TransactionsResponse

    /**
     * Returns a CashFlowResponse, one of the ApiResult reports.
     */
    @GET("cash_flow.php")
    suspend fun getCashFlow(@Query("user_id") userId: String?, @Query("month") month: String): CashFlowResponse
}
