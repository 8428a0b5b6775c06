package com.example.financeapp

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.financeapp.data.SessionManager
import org.junit.rules.ExternalResource
import stubs.FinanceStubServer

/** One stand-in server for the test JVM; the app is pointed at it before NetworkModule is first read. */
object Backend {
    val server: FinanceStubServer by lazy {
        FinanceStubServer().start().also { System.setProperty("financeapp.baseUrl", it.baseUrl) }
    }
}

/** A transaction stored on the stand-in for the seed user, as the app would have sent it. */
fun storeTransaction(description: String, amount: Double, type: String = "expense", status: String = "paid",
                     date: String = java.time.LocalDate.now().toString(), extra: Map<String, Any?> = emptyMap()) =
    Backend.server.insert("transactions", (mutableMapOf<String, Any?>(
        "user_id" to "1", "description" to description, "amount" to amount, "type" to type,
        "status" to status, "date" to date, "account_id" to "1", "category_id" to "1"
    ) + extra).toMutableMap())

/** Starts each test logged out (or as the seed user) against the stand-in. */
class SessionRule(private val loggedIn: Boolean = false) : ExternalResource() {
    override fun before() {
        Backend.server.reset()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val session = SessionManager.init(ctx)
        session.clearSession()
        if (loggedIn) session.saveSession(null, "1", "Ana Souza", "ana@example.com")
    }
}

/** Waits until some node's text contains text (or, with present = false, none does). */
fun ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
}

/** Runs a node's click action: rows of nested lists and dialogs may lie outside the window. */
fun ComposeTestRule.click(text: String, index: Int = 0) =
    onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)

fun ComposeTestRule.clickDesc(description: String) =
    onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)

/** Saves a form dialog and waits until it has closed. */
fun ComposeTestRule.saveDialog() {
    click("Salvar")
    waitFor("Salvar", present = false)
}

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Opens a Settings row, from MainScreen unless Settings is already shown. */
fun ComposeTestRule.openSettingsRow(row: String, fromMain: Boolean = true) {
    if (fromMain) {
        waitFor("Ajustes")
        onNodeWithText("Ajustes").performClick()
    }
    waitFor("Configurações")
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText("ana@example.com"))
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
    click(row)
}
