/*
 * Runs TransactionSyncWorker against the offline queue in OfflineDatabaseHelper and against
 * Backend.server. Queued forms are uploaded with their attachment, and a server refusal marks the
 * row failed. A network error asks WorkManager to retry, and a cancelled run leaves unsent rows
 * for the next run. The last test calls the form's picker click handlers and parseAmount directly.
 */
package com.example.financeapp

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.financeapp.data.SessionManager
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.network.EntityOption
import com.example.financeapp.sync.TransactionSyncWorker
import com.example.financeapp.ui.main.CardOptionClick
import com.example.financeapp.ui.main.CategoryOptionClick
import com.example.financeapp.ui.main.parseAmount
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule val session = SessionRule(loggedIn = true)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val db get() = OfflineDatabaseHelper.init(ctx)
    /**
     * Builds a new worker on each call and runs doWork to completion on the test thread.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder<TransactionSyncWorker>(ctx).build().doWork() }
    private fun form(description: String) =
        """{"user_id":"1","type":"expense","amount":"12.5","description":"$description","date":"2026-12-01","account_id":"1"}"""

    @Test fun sentWithAttachmentRejectedAndEmptyQueue() {
        // An empty queue still ends in Success.
        assertTrue(run() is ListenableWorker.Result.Success)

        // The byte -1 (0xFF) checks that the upload reaches the server byte for byte. The server
        // splits multipart bodies as ISO-8859-1 for this reason.
        val photo = File(ctx.cacheDir, "recibo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1)) }
        db.insertPendingTransaction(form("Recibo"), photo.absolutePath)
        val rejected = db.insertPendingTransaction(form(""), null)
        assertTrue(run() is ListenableWorker.Result.Success)

        // After a successful upload the attachment file is deleted.
        assertFalse(photo.exists())
        val sent = Backend.server.table("transactions").single()
        assertEquals("Recibo", sent["description"])
        // The server keeps each attachment under a generated name stored in the row's attachment
        // field.
        assertEquals(listOf<Byte>(1, 2, 3, -1), Backend.server.attachments.getValue(sent["attachment"] as String).toList())
        // getPendingTransactions no longer lists the refused row, although the row is still stored
        // with status failed.
        assertTrue(db.getPendingTransactions().isEmpty())
        db.readableDatabase.rawQuery("SELECT status, last_error FROM pending_transactions WHERE id = ?", arrayOf("$rejected")).use {
            it.moveToFirst()
            assertEquals("failed", it.getString(0))
            assertEquals("Descrição obrigatória.", it.getString(1))
        }
    }

    @Test fun networkErrorCountsARetry() {
        db.insertPendingTransaction(form("Táxi"), null)
        Backend.server.offline = true
        assertTrue(run() is ListenableWorker.Result.Retry)
        val record = db.getPendingTransactions().single()
        assertEquals(1, record.retryCount)
        // A retry keeps the row pending and counts the attempt.
        assertEquals("pending", record.status)
    }

    @Test fun stoppedRunLeavesTheQueueForTheNext() {
        SessionManager.getInstance().clearSession() // no notification request ahead of the uploads
        db.insertPendingTransaction(form("Padaria"), null)
        db.insertPendingTransaction(form("Feira"), null)
        val worker = TestListenableWorkerBuilder<TransactionSyncWorker>(ctx).build()
        // Runs on IO so that this thread can hold the server's lock while the worker waits for its
        // first answer.
        val job = CoroutineScope(Dispatchers.IO).launch { worker.doWork() }
        synchronized(Backend.server) { // the stand-in answers nothing while the run is stopped
            // A row turns "syncing" once its upload is under way; only then is the job cancelled.
            while (db.getPendingTransactions().none { it.status == "syncing" }) Thread.sleep(10)
            job.cancel()
            runBlocking { job.join() }
        }
        // The interrupted row stays "syncing" and the second row is untouched. The next run still
        // sends both.
        assertEquals(listOf("syncing", "pending"), db.getPendingTransactions().map { it.status })
        assertTrue(run() is ListenableWorker.Result.Success)
        assertTrue(db.getPendingTransactions().isEmpty())
    }

    @Test fun pickerRulesAndAmounts() {
        val card = EntityOption("c1", "Visa")
        val account = EntityOption("a1", "Conta")
        val selectedCard = mutableStateOf<EntityOption?>(null)
        val selectedAccount = mutableStateOf<EntityOption?>(account)
        val show = mutableStateOf(true)
        // Picking a card clears the account and closes the picker.
        CardOptionClick(true, card, selectedCard, selectedAccount, show)()
        assertEquals(card, selectedCard.value); assertNull(selectedAccount.value); assertFalse(show.value)
        // Picking an account (false) clears the card.
        CardOptionClick(false, account, selectedCard, selectedAccount, show)()
        assertEquals(account, selectedAccount.value); assertNull(selectedCard.value)

        val category = mutableStateOf<EntityOption?>(null)
        val sub = mutableStateOf<EntityOption?>(EntityOption("11", "Mercado"))
        // Picking a category clears the subcategory, even one chosen before.
        CategoryOptionClick(EntityOption("2", "Moradia"), category, sub, show)()
        assertEquals("2", category.value?.id); assertNull(sub.value)

        // A comma marks decimals and dots group thousands. A lone dot with fewer than three digits
        // after it, as in 12.5, is a decimal point. Zero and text give null.
        assertEquals(1045.9, parseAmount("R$ 1.045,90")!!, 0.0)
        assertEquals(12.5, parseAmount("12.5")!!, 0.0)
        assertEquals(12345678.0, parseAmount("12.345.678")!!, 0.0)
        assertNull(parseAmount("0")); assertNull(parseAmount("abc"))
    }
}
