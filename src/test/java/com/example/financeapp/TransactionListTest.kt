/*
 * Drives the transaction list of MainActivity: month paging, search, settling a pending bill,
 * deleting from the row menu, and editing a row through the edit sheet's fields and pickers. Rows
 * are stored on Backend.server first. Each test then checks both the screen and the stored row
 * maps that the server changed.
 */
package com.example.financeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionListTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The server's live list, so later reads see its changes.
     */
    private val stored get() = Backend.server.table("transactions")

    private fun openList() {
        rule.waitFor("Transações")
        // The label appears more than once; the first node opens the list.
        rule.onAllNodesWithText("Transações")[0].performClick()
        rule.waitFor("Buscar lançamentos")
    }

    /**
     * index chooses which row's overflow menu opens, in screen order.
     */
    private fun menu(index: Int, action: String) {
        rule.onAllNodesWithContentDescription("Mais opções")[index].performClick()
        rule.waitFor(action)
        rule.click(action)
    }

    @Test fun monthSearchSettleAndDelete() {
        storeTransaction("Mercado", 100.0)
        val bill = storeTransaction("Conta de luz", 80.0, status = "pending")
        storeTransaction("Antigo", 10.0, date = LocalDate.now().minusMonths(1).toString())
        openList()
        rule.waitFor("Conta de luz")
        // Last month's row is not listed while the current month is shown.
        rule.onAllNodesWithText("Antigo").assertCountEquals(0)
        rule.onNodeWithContentDescription("Mês anterior").performClick()
        rule.waitFor("Antigo")
        // The search field is the only node that accepts text. "ANT" must still match "Antigo".
        rule.onNode(hasSetTextAction()).performTextInput("ANT")
        rule.onNodeWithContentDescription("Nova Transação").performClick()
        rule.waitFor("Salvar")
        rule.clickDesc("Voltar")
        rule.waitFor("Antigo") // the month and the search stay after back from the add screen
        // Finds the field by its current text and empties it before returning to the current
        // month.
        rule.onNode(hasSetTextAction() and hasText("ANT")).performTextClearance()
        rule.onNodeWithContentDescription("Próximo mês").performClick()
        rule.waitFor("Mercado")

        rule.onNodeWithText("Buscar lançamentos, empresas, tags...").performTextInput("LUZ")
        rule.waitFor("Mercado", present = false)
        // With only the bill listed, its settle button is the only one on screen.
        rule.click("Liquidar")
        rule.waitFor("Liquidar", present = false)
        rule.waitFor("Conta de luz")
        // bill is the server's own row, and settle_transaction sets its status to paid.
        assertEquals("paid", bill["status"])

        // Row 0 is the bill, the only row left by the search.
        menu(0, "Excluir")
        rule.waitFor("Confirmar")
        rule.click("Confirmar")
        rule.waitFor("Nenhuma movimentação encontrada.")
        // Only the bill was removed; the other rows stay in insertion order.
        assertEquals(listOf("Mercado", "Antigo"), stored.map { it["description"] })
    }

    @Test fun editSheetChangesFieldsPickersAndReloads() {
        val tx = storeTransaction("Mercado", 100.0, extra = mapOf("subcategory_id" to "11"))
        openList()
        rule.waitFor("Mercado")
        menu(0, "Editar")
        rule.waitFor("Salvar Alterações")
        rule.field("Descrição").performTextClearance()
        rule.field("Descrição").performTextInput("Aluguel de dezembro")
        rule.field("Valor").performTextClearance()
        // Typed in Brazilian format; it must be stored as 1250.0.
        rule.field("Valor").performTextInput("1.250,00")

        rule.click("Conta Bancária"); rule.waitFor("Selecionar Conta Bancária"); rule.click("Poupança")
        rule.click("Pessoa"); rule.waitFor("Buscar pessoa..."); rule.click("Carlos")
        rule.click("Categoria"); rule.waitFor("Todas as Categorias")
        // Salário is not offered for this expense.
        rule.onAllNodesWithText("Salário").assertCountEquals(0)
        rule.click("Moradia")
        rule.waitFor("Todas as Categorias", present = false)
        rule.click("Salvar Alterações")
        rule.waitFor("Salvar Alterações", present = false)
        rule.waitFor("Aluguel de dezembro")

        // Poupança, person 1 and Moradia are ids 2, 1 and 2. Choosing a category clears the
        // subcategory, and the server stores a blank id as null.
        assertEquals(listOf("Aluguel de dezembro", 1250.0, "2", "1", "2", null),
            listOf("description", "amount", "account_id", "person_id", "category_id", "subcategory_id").map { tx[it] })
    }
}
