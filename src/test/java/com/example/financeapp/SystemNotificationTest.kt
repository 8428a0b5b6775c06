/*
 * Checks the system notifications the app posts. The sync worker turns the server's due-bill
 * notifications into a posted notification with actions, and NotificationHelper.showNotifications
 * handles one item, several items and items deleted locally. NotificationActionReceiver handles
 * mark-all-read, delete-all, a missing action and an unknown action. Robolectric's shadow
 * NotificationManager lists what is posted, and the server's list is read back through the app's
 * Retrofit TransactionApi.
 */
package com.example.financeapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.network.NotificationItem
import com.example.financeapp.notifications.NotificationActionReceiver
import com.example.financeapp.notifications.NotificationHelper
import com.example.financeapp.sync.TransactionSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemNotificationTest {
    @get:Rule val session = SessionRule(loggedIn = true)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!)
    private fun posted() = nm.allNotifications
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun serverNotifications() = runBlocking {
        com.example.financeapp.network.NetworkModule.retrofit
            .create(com.example.financeapp.network.TransactionApi::class.java).getNotifications("1")
    }

    /**
     * Sends an explicit intent to the receiver. Idling the main looper makes onReceive run before
     * this returns.
     */
    private fun broadcast(action: String?) {
        ctx.sendBroadcast(Intent(ctx, NotificationActionReceiver::class.java).setAction(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 50 ms for up to 10 s, then asserts, so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test fun workerPostsDueBillsAndTheActionsReachTheServer() {
        // The server turns pending transactions due within three days, or already overdue, into
        // "bill-<id>" notifications.
        storeTransaction("Aluguel", 1500.0, status = "pending")
        OfflineDatabaseHelper.init(ctx)
        val result = runBlocking { TestListenableWorkerBuilder<TransactionSyncWorker>(ctx).build().doWork() }
        assertTrue(result is ListenableWorker.Result.Success)
        val n = posted().single()
        assertEquals("Conta a pagar", title(n))
        // Uses the server's message text, in which the amount is formatted with %.2f.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Aluguel: R$ 1500.00"))
        assertEquals(listOf("Marcar como lida", "Excluir"), n.actions.map { it.title.toString() })
        val tap = shadowOf(n.contentIntent).savedIntent
        // Tapping the notification must open the app's notification screen.
        assertTrue(tap.getBooleanExtra(NotificationHelper.EXTRA_OPEN_NOTIFICATIONS, false))

        broadcast(NotificationActionReceiver.ACTION_MARK_ALL_READ)
        // mark_all_read on the server adds every current notification id to the read set, so
        // unread_count drops to 0.
        waitFor { serverNotifications().unread_count == 0 }
        assertTrue(posted().isEmpty())

        // The trigger's value is captured here so the wait can tell when it changes.
        val before = NotificationHelper.stateChangeTrigger.value
        broadcast(NotificationActionReceiver.ACTION_DELETE_ALL)
        waitFor { serverNotifications().notifications.isEmpty() && NotificationHelper.stateChangeTrigger.value != before }
    }

    @Test fun showNotificationsOneSeveralOrAllDeletedToday() {
        val a = NotificationItem("a", "Conta a pagar", "Luz")
        val b = NotificationItem("b", "Conta a receber", "Aluguel")
        NotificationHelper.showNotifications(ctx, listOf(a), 0)
        assertEquals("Conta a pagar", title(posted().single()))

        // Two items collapse into one summary notification. Its title holds the count, its number
        // is 2, and it offers the bulk actions.
        NotificationHelper.showNotifications(ctx, listOf(a, b), 2)
        val several = posted().single()
        assertEquals("Ahorro (2 notificações)", title(several))
        assertEquals(2, several.number)
        assertEquals(listOf("Marcar lidas", "Excluir todas"), several.actions.map { it.title.toString() })
        // EXTRA_TEMPLATE holds the style's class name.
        assertTrue(several.extras.getString(Notification.EXTRA_TEMPLATE)!!.endsWith("InboxStyle"))

        // After both items are marked deleted locally, showing them again posts nothing.
        NotificationHelper.markAllDeletedLocally(ctx, listOf(a, b))
        NotificationHelper.showNotifications(ctx, listOf(a, b), 2)
        assertTrue(posted().isEmpty())
    }

    @Test fun receiverIgnoresNoActionAndClearsOnUnknownAction() {
        NotificationHelper.showNotifications(ctx, listOf(NotificationItem("a", "Conta a pagar", "Luz")), 1)
        // A broadcast without an action leaves the posted notification alone.
        broadcast(null)
        assertEquals(1, posted().size)

        val before = NotificationHelper.stateChangeTrigger.value
        Thread.sleep(5)
        // Any other action clears what is posted and still changes stateChangeTrigger.
        broadcast("com.example.financeapp.UNKNOWN")
        assertTrue(posted().isEmpty())
        waitFor { NotificationHelper.stateChangeTrigger.value != before }
        assertNotEquals(before, NotificationHelper.stateChangeTrigger.value)
    }
}
