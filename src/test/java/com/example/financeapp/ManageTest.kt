/*
 * Covers the settings screens for accounts, categories, people and credit cards, each reached
 * through openSettingsRow with the seed user logged in. Tests type into dialogs, save through
 * saveDialog, then read back both the screen and Backend.server's tables. Money is typed and shown
 * in Brazilian format, so 2.345,67 means 2345.67.
 */
package com.example.financeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManageTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for an editable field whose text holds the given value, which shows that an edit
     * dialog has loaded its record.
     */
    private fun amountIs(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun open(row: String) {
        // Waits until the empty-list text is gone, meaning the rows have loaded.
        rule.openSettingsRow(row)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Nenhum registro.").fetchSemanticsNodes().isEmpty() }
    }

    /** Opens the edit dialog of [from], sees [shownAmount] in it, and saves it under the name [to]. */
    private fun rename(from: String, shownAmount: String, to: String) {
        rule.clickDesc("Editar $from")
        amountIs(shownAmount)
        rule.field("Nome").performTextClearance()
        rule.field("Nome").performTextInput(to)
        rule.saveDialog()
        rule.waitFor(to)
    }

    @Test fun accountsCreateEditDeleteWithBalances() {
        storeTransaction("Mercado", 100.0)
        storeTransaction("Pendente", 999.0, status = "pending")
        open("Contas")
        // The account shows 1.400,00: the paid expense of 100 is counted and the pending 999 is
        // not.
        rule.waitFor("Saldo: R$ 1.400,00")
        rule.onNodeWithContentDescription("Adicionar").performSemanticsAction(SemanticsActions.OnClick)
        rule.click("Salvar")
        rule.onNodeWithText("Informe o nome.").assertExists()
        rule.field("Nome").performTextInput("Carteira")
        rule.field("Saldo inicial").performTextInput("abc")
        rule.click("Salvar")
        rule.onNodeWithText("Valor inválido em Saldo inicial.").assertExists()
        // Both errors stop the save, so the server still has only its two accounts.
        assertEquals(2, Backend.server.table("accounts").size)
        rule.field("Saldo inicial").performTextClearance()
        rule.field("Saldo inicial").performTextInput("2.345,67")
        rule.saveDialog()
        rule.waitFor("Saldo: R$ 2.345,67")

        rename("Carteira", shownAmount = "2.345,67", to = "Carteira Física")
        rule.onNodeWithContentDescription("Excluir Carteira Física").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitFor("Carteira", present = false)
        // Deleting the renamed account brings the table back to two rows.
        assertEquals(2, Backend.server.table("accounts").size)

        // a balance left blank is stored as 0, and a 0 or negative balance is a number
        rule.clickDesc("Adicionar")
        rule.field("Nome").performTextInput("Nova")
        rule.saveDialog()
        rule.waitFor("Nova")
        // The edit dialog of the account saved with a blank balance shows 0.
        rename("Nova", shownAmount = "0", to = "Reserva")
        rule.clickDesc("Editar Reserva")
        rule.field("Saldo inicial").performTextClearance()
        rule.field("Saldo inicial").performTextInput("-350,00")
        rule.saveDialog()
        // The minus sign goes before the currency, so -350,00 shows as -R$ 350,00.
        rule.waitFor("Saldo: -R$ 350,00")
    }

    @Test fun categoriesAndPeople() {
        open("Categorias")
        rule.waitFor("Moradia")
        rule.onNodeWithContentDescription("Adicionar").performSemanticsAction(SemanticsActions.OnClick)
        rule.field("Nome").performTextInput("Aluguel")
        // The parent is chosen through a clickable node that carries the category's name.
        rule.onNode(hasText("Moradia") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.saveDialog()
        rule.waitFor("Aluguel")
        val sub = Backend.server.table("subcategories").single { it["name"] == "Aluguel" }
        // The new row is a subcategory of Moradia, id 2, of type expense.
        assertEquals(listOf("2", "expense"), listOf(sub["parent_id"], sub["type"]))
        rule.onNodeWithContentDescription("Excluir Moradia").performSemanticsAction(SemanticsActions.OnClick)
        // Deleting Moradia also removes its subcategory Aluguel from the list.
        rule.waitFor("Aluguel", present = false)

        rule.onNodeWithContentDescription("Voltar").performSemanticsAction(SemanticsActions.OnClick)
        // Eight more people make the list longer than the window, so Bia's row must be scrolled
        // to.
        repeat(8) { Backend.server.insert("people", mutableMapOf("user_id" to "1", "name" to "Pessoa $it")) }
        rule.click("Pessoas")
        rule.waitFor("Carlos")
        rule.onNodeWithContentDescription("Adicionar").performSemanticsAction(SemanticsActions.OnClick)
        rule.field("Nome").performTextInput("Bia")
        rule.saveDialog()
        // Scrolled to the end, the last row lies clear of the add button: a tap on it deletes.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Excluir Bia")) }.isSuccess }
        // An extra swipe takes the list to its very end.
        rule.onNode(hasScrollToNodeAction()).performTouchInput { swipeUp() }
        // This is a real touch, unlike click, so it lands on whatever is drawn at that spot.
        rule.onNodeWithContentDescription("Excluir Bia").performClick()
        rule.waitFor("Bia", present = false)
        // The add dialog did not open, so the tap hit the delete icon.
        rule.onNodeWithText("Novo registro").assertDoesNotExist()
    }

    @Test fun cardInvoiceByCompetenceAndPayment() {
        val today = LocalDate.now()
        val closing = 25
        // This picks the month of the open invoice with closing day 25, where a date after the
        // 25th belongs to the next month's invoice. On 27 March, current is 10 April, and on 3
        // March it is 10 March.
        val current = (if (today.dayOfMonth > closing) today.plusMonths(1) else today).withDayOfMonth(10)
        val card = mapOf("card_id" to "1", "account_id" to null)
        storeTransaction("Loja", 100.0, date = current.toString(), extra = card)
        storeTransaction("Posto", 30.0, date = current.minusMonths(1).withDayOfMonth(28).toString(), extra = card)
        // Posto, on the 28th of the month before, falls after that month's closing and joins Loja:
        // 100 + 30 = 130. Viagem, on the 26th, goes to the following month's invoice, 500.
        storeTransaction("Viagem", 500.0, date = current.withDayOfMonth(26).toString(), extra = card)
        open("Cartões de Crédito")
        rule.waitFor("R$ 130,00")
        rule.clickDesc("Editar Cartão Visa")
        // The edit dialog loads the card's stored value 5000 and is then cancelled unchanged.
        amountIs("5000")
        rule.click("Cancelar")

        rule.click("Pagar fatura")
        amountIs("130,00")
        rule.click("Competência")
        // MonthHelper.label takes a yyyy-MM key, taken here as the first seven characters of an
        // ISO date.
        rule.click(com.example.financeapp.ui.main.MonthHelper.label(current.plusMonths(1).toString().substring(0, 7)))
        amountIs("500,00")
        rule.click("Competência")
        rule.click(com.example.financeapp.ui.main.MonthHelper.label(current.toString().substring(0, 7)))
        amountIs("130,00")
        rule.click("Conta Corrente")
        rule.click("Pagar")
        // After paying, the current invoice shows zero.
        rule.waitFor("R$ 0,00")

        // The card purchases have no account, so the only row with account 1 is the payment.
        val payment = Backend.server.table("transactions").single { it["account_id"] == "1" }
        assertEquals(130.0, payment["amount"])
        assertTrue(Backend.server.table("invoice_closures").isNotEmpty())
    }
}
