/*
 * Checks the dashboard of a logged-in MainActivity and its notification panel, using transactions
 * stored on Backend.server before launch. The empty compose rule leaves the launch to
 * ActivityScenario, so each test can choose whether the intent asks for the notifications panel.
 * The first test checks the month totals, a trip to the form and back, and that logging out ends
 * the session and clears the shown notifications. The second test opens the panel from the intent,
 * marks one item read and deletes another.
 */
package com.example.financeapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.NotificationItem
import com.example.financeapp.notifications.NotificationHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Starts MainActivity with the open-notifications extra set to the given flag. False gives the
     * plain dashboard.
     */
    private fun launch(openNotifications: Boolean = false) = ActivityScenario.launch<MainActivity>(
        Intent(ctx, MainActivity::class.java).putExtra(NotificationHelper.EXTRA_OPEN_NOTIFICATIONS, openNotifications)
    )

    @Test fun monthFiguresRecentTransactionsNavigationAndLogout() {
        storeTransaction("Salário de dezembro", 2000.0, type = "revenue", extra = mapOf("category_id" to "3"))
        storeTransaction("Supermercado", 500.25)
        storeTransaction("Antigo", 99.0, date = "2020-01-10")
        launch()
        // 2000,00 of revenue less 500,25 of expense gives 1.499,75. The transaction dated 2020
        // lies outside the current month and changes none of these figures.
        waitForText("R$ 1.499,75")
        rule.onNodeWithText("R$ 2.000,00").assertExists()
        rule.onNodeWithText("R$ 500,25").assertExists()
        rule.onNodeWithText("Supermercado").assertExists()

        rule.onNodeWithText("Nova Transação").performClick()
        waitForText("Nova Transação")
        rule.onNodeWithContentDescription("Voltar").performClick()
        waitForText("Últimas transações")

        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // A notification is posted before logout so the test can see that logging out removes it.
        NotificationHelper.showNotifications(ctx, listOf(NotificationItem("n1", "Conta a pagar", "Luz")), 1)
        rule.onNodeWithContentDescription("Sair").performClick()
        waitForText("E-mail")
        assertFalse(SessionManager.getInstance().isLoggedIn())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test fun panelOpensFromTheNotificationAndMarksReadAndDeletes() {
        storeTransaction("Conta de luz", 120.0, status = "pending")
        storeTransaction("Internet", 99.9, status = "pending")
        launch(openNotifications = true)
        // The two pending transactions give two unread items in the panel.
        waitForText("2 não lida(s)")
        rule.onAllNodesWithText("Mark read")[0].performClick()
        waitForText("1 não lida(s)")

        rule.onAllNodesWithText("Delete")[0].performClick()
        // The wait ends only once no node still contains the deleted item's text. The next line
        // checks that the other item stays.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Conta de luz", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Internet", substring = true).assertExists()
    }
}
