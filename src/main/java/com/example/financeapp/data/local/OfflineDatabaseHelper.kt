/*
 * SQLite queue of transactions that could not reach the server. Each record keeps the form's fields
 * as JSON and the path of its attachment; TransactionSyncWorker drains it.
 */
package com.example.financeapp.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * One row of pending_transactions, filled by getPendingTransactions from its SELECT in column
 * order; a new row starts with status "pending", retryCount 0 and lastError null.
 */
data class PendingTransaction(
    val id: Long,
    val paramsJson: String,
    val attachmentPath: String?,
    val status: String,
    val retryCount: Int,
    val lastError: String?,
)

/**
 * The constructor is private, so helpers come only from init; the database file is opened on the
 * first readableDatabase or writableDatabase call, not here.
 */
class OfflineDatabaseHelper private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DB_NAME, null, 1) {

    /**
     * Runs only when the database file is new. AUTOINCREMENT keeps ids from being reused after
     * deletes, so ORDER BY id is insertion order. created_at has no default, so every insert must
     * supply it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE pending_transactions (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "params_json TEXT NOT NULL, " +
                "attachment_path TEXT, " +
                "status TEXT NOT NULL DEFAULT 'pending', " +
                "retry_count INTEGER NOT NULL DEFAULT 0, " +
                "last_error TEXT, " +
                "created_at INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; in a fresh database the first
     * call returns 1.
     */
    fun insertPendingTransaction(paramsJson: String, attachmentPath: String?): Long {
        val values = ContentValues().apply {
            put("params_json", paramsJson)
            put("attachment_path", attachmentPath)
            put("status", "pending")
            put("created_at", System.currentTimeMillis())
        }
        return writableDatabase.insert("pending_transactions", null, values)
    }

    /** Every record not marked failed, oldest first; "syncing" ones were cut off and go again. */
    fun getPendingTransactions(): List<PendingTransaction> {
        val list = mutableListOf<PendingTransaction>()
        readableDatabase.rawQuery(
            "SELECT id, params_json, attachment_path, status, retry_count, last_error " +
                "FROM pending_transactions WHERE status <> ? ORDER BY id",
            arrayOf("failed")
        ).use { c ->
            while (c.moveToNext()) {
                // Indexes follow the SELECT list: 0 id, 1 params_json, 2 attachment_path, 3
                // status, 4 retry_count, 5 last_error.
                list += PendingTransaction(
                    c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getString(5)
                )
            }
        }
        return list
    }

    /**
     * Overwrites last_error too, so leaving error out clears an earlier message; retry_count stays
     * as it is, and an unknown id changes no row.
     */
    fun updatePendingTransactionStatus(id: Long, status: String, error: String? = null) {
        writableDatabase.execSQL(
            "UPDATE pending_transactions SET status = ?, last_error = ? WHERE id = ?",
            arrayOf<Any?>(status, error, id)
        )
    }

    /**
     * Counts up inside SQL, so there is no read before the write, and puts the row back to
     * pending: a row at retry_count 2 becomes 3 and is returned again by getPendingTransactions.
     */
    fun incrementRetryCount(id: Long, error: String) {
        writableDatabase.execSQL(
            "UPDATE pending_transactions SET retry_count = retry_count + 1, status = ?, last_error = ? WHERE id = ?",
            arrayOf<Any?>("pending", error, id)
        )
    }

    fun deletePendingTransaction(id: Long) {
        writableDatabase.delete("pending_transactions", "id = ?", arrayOf(id.toString()))
    }

    companion object {
        private const val DB_NAME = "finance_offline.db"

        /**
         * Volatile, so getInstance, which takes no lock, sees the helper that init stored.
         */
        @Volatile
        private var instance: OfflineDatabaseHelper? = null

        /** Opens the application's database; a new application (a test's) gets its own helper. */
        fun init(context: Context): OfflineDatabaseHelper = synchronized(this) {
            // With the same application context the existing helper is returned, so each init from
            // MainActivity.onCreate reuses one helper.
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: OfflineDatabaseHelper(context.applicationContext).also { instance = it }
        }

        fun getInstance(): OfflineDatabaseHelper =
            instance ?: throw IllegalStateException("OfflineDatabaseHelper.init was not called")
    }
}
