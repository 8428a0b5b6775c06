/*
 * Drives the new-transaction form of MainActivity through Compose tests under Robolectric and
 * checks what reaches Backend.server. SessionRule has order 0, so it resets the server and logs in
 * the seed user before the compose rule launches the activity. One test fills every field and
 * compares the stored row. The other saves while the server is offline, checks that the form is
 * queued in OfflineDatabaseHelper and that sync work is scheduled, then runs TransactionSyncWorker
 * directly and checks that the queue empties into the server table.
 */
package com.example.financeapp

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.sync.SyncManager
import com.example.financeapp.sync.TransactionSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddTransactionTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, not a stored value: each use asks the server for the table again, so a
     * read after a save sees the new row.
     */
    private val stored get() = Backend.server.table("transactions")

    /**
     * Waits up to 10 seconds for a node whose whole text equals text. Compose's waitUntil throws
     * when time runs out, which fails the test.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Rows of the nested pickers may lie below the window, so the click is the row's own action. */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun openForm() {
        waitForText("Nova Transação")
        click("Nova Transação")
        waitForText("Salvar")
    }

    @Test fun formSendsEveryFieldAndRefusesEmptyOnes() {
        openForm()
        // Saving with nothing filled in must show the error and send nothing, so the table stays
        // empty.
        click("Salvar")
        rule.onNodeWithText("Informe o valor e a descrição.").assertExists()
        assertTrue(stored.isEmpty())

        // The amount is typed in Brazilian format, with a thousands dot and a decimal comma, so
        // 1.045,90 is expected back as 1045.9.
        rule.onNodeWithText("Valor").performTextInput("1.045,90")
        rule.onNodeWithText("Descrição").performTextInput("Feira do mês")
        // The picker is the second node with the exact text Conta, hence index 1. Each picker row
        // is clicked only after waitForText has seen it.
        rule.onAllNodesWithText("Conta")[1].performSemanticsAction(SemanticsActions.OnClick); waitForText("Poupança"); click("Poupança")
        click("Categoria"); waitForText("Alimentação"); click("Alimentação")
        // Picking the category opens its subcategories, so Mercado needs its own wait.
        waitForText("Mercado"); click("Mercado")
        click("Pessoa"); waitForText("Carlos"); click("Carlos")
        rule.onNodeWithText("Tags (separadas por vírgula)").performScrollTo().performTextInput("casa")
        rule.onNodeWithText("Pago").performScrollTo()
        // performClick sends a real touch, so the node was scrolled into view on the line before.
        rule.onAllNodesWithText("Pago")[0].performClick()
        click("Salvar")
        // The table is read only once Transferir shows, after the save has finished.
        waitForText("Transferir")

        val tx = stored.single()
        assertEquals(1045.9, tx["amount"])
        // Ids come back as strings. Each expected id is the one the server holds for the name
        // picked above.
        assertEquals(listOf("Feira do mês", "expense", "2", "1", "11", "1", "casa"),
            listOf("description", "type", "account_id", "category_id", "subcategory_id", "person_id", "tags").map { tx[it] })
    }

    @Test fun unreachableServerQueuesTheFormAndTheWorkerSendsItLater() {
        openForm()
        rule.onNodeWithText("Valor").performTextInput("30")
        rule.onNodeWithText("Descrição").performTextInput("Táxi")
        rule.onAllNodesWithText("Conta")[1].performSemanticsAction(SemanticsActions.OnClick); waitForText("Conta Corrente"); click("Conta Corrente")
        // With the server offline, the save must go to the local queue instead of failing the
        // form.
        Backend.server.offline = true
        click("Salvar")
        waitForText("Transferir")
        val queued = OfflineDatabaseHelper.getInstance().getPendingTransactions()
        assertTrue(queued.single().paramsJson.contains("\"description\":\"Táxi\""))
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncManager.WORK_NAME).get().isNotEmpty())

        Backend.server.offline = false
        // doWork runs inside runBlocking, so the sync happens now on the test thread rather than
        // whenever WorkManager would schedule it.
        val result = runBlocking { TestListenableWorkerBuilder<TransactionSyncWorker>(ctx).build().doWork() }
        assertTrue(result is ListenableWorker.Result.Success)
        assertTrue(OfflineDatabaseHelper.getInstance().getPendingTransactions().isEmpty())
        assertEquals("Táxi", stored.single()["description"])
    }
}
