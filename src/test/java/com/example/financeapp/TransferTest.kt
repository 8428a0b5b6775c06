/*
 * Drives the transfer form on the main screen. The same account on both sides, a missing amount
 * and an impossible date are each refused with no transfer stored, and a valid 200,00 transfer
 * moves both shown balances.
 */
package com.example.financeapp

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 s for any node with this exact text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the form may be off screen. index picks among nodes with the same
     * label.
     */
    private fun press(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test fun refusesSameAccountAndMissingAmountThenMovesTheBalances() {
        waitFor("Transferir")
        press("Transferir")
        waitFor("Conta Corrente • R$ 1.500,00")
        press("Conta Corrente • R$ 1.500,00", 0)
        // The account label appears twice, so indexes 0 and 1 choose Conta Corrente for both sides
        // of the transfer.
        press("Conta Corrente • R$ 1.500,00", 1)
        press("Transferir")
        rule.onNodeWithText("Escolha contas diferentes.").assertExists()

        press("Poupança • R$ 3.000,00", 1)
        press("Transferir")
        rule.onNodeWithText("Informe o valor.").assertExists()
        assertEquals(0, Backend.server.table("transfers").size)

        rule.onNodeWithText("Valor").performTextInput("200")
        // February has no 31st, so this date is refused.
        rule.onNodeWithText("Data (aaaa-mm-dd)").performTextReplacement("2026-02-31")
        press("Transferir")
        waitFor("Data inválida.")
        assertEquals(0, Backend.server.table("transfers").size)
        rule.onNodeWithText("Data (aaaa-mm-dd)").performTextReplacement(java.time.LocalDate.now().toString())
        press("Transferir")
        waitFor("Transferência realizada.")
        // The balances are now 1.500 − 200 = 1.300 and 3.000 + 200 = 3.200.
        waitFor("Conta Corrente • R$ 1.300,00")
        // The new Poupança balance must appear on both of the nodes that show it.
        rule.onAllNodesWithText("Poupança • R$ 3.200,00").fetchSemanticsNodes().let { assertEquals(2, it.size) }
    }
}
