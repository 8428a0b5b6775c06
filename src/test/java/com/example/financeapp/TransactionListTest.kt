package com.example.financeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    private val stored get() = Backend.server.table("transactions")

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun openList() {
        waitFor("Transações")
        rule.onAllNodesWithText("Transações")[0].performClick()
        waitFor("Buscar lançamentos")
    }

    private fun menu(index: Int, action: String) {
        rule.onAllNodesWithContentDescription("Mais opções")[index].performClick()
        waitFor(action)
        click(action)
    }

    @Test fun monthSearchSettleAndDelete() {
        storeTransaction("Mercado", 100.0)
        val bill = storeTransaction("Conta de luz", 80.0, status = "pending")
        storeTransaction("Antigo", 10.0, date = LocalDate.now().minusMonths(1).toString())
        openList()
        waitFor("Conta de luz")
        rule.onAllNodesWithText("Antigo").assertCountEquals(0)
        rule.onNodeWithContentDescription("Mês anterior").performClick()
        waitFor("Antigo")
        rule.onNodeWithContentDescription("Próximo mês").performClick()
        waitFor("Mercado")

        rule.onNodeWithText("Buscar lançamentos, empresas, tags...").performTextInput("LUZ")
        waitFor("Mercado", present = false)
        click("Liquidar")
        waitFor("Liquidar", present = false)
        waitFor("Conta de luz")
        assertEquals("paid", bill["status"])

        menu(0, "Excluir")
        waitFor("Confirmar")
        click("Confirmar")
        waitFor("Nenhuma movimentação encontrada.")
        assertEquals(listOf("Mercado", "Antigo"), stored.map { it["description"] })
    }

    @Test fun editSheetChangesFieldsPickersAndReloads() {
        val tx = storeTransaction("Mercado", 100.0, extra = mapOf("subcategory_id" to "11"))
        openList()
        waitFor("Mercado")
        menu(0, "Editar")
        waitFor("Salvar Alterações")
        field("Descrição").performTextClearance()
        field("Descrição").performTextInput("Aluguel de dezembro")
        field("Valor").performTextClearance()
        field("Valor").performTextInput("1.250,00")

        click("Conta Bancária"); waitFor("Selecionar Conta Bancária"); click("Poupança")
        click("Pessoa"); waitFor("Buscar pessoa..."); click("Carlos")
        click("Categoria"); waitFor("Todas as Categorias")
        rule.onAllNodesWithText("Salário").assertCountEquals(0)
        click("Moradia")
        waitFor("Todas as Categorias", present = false)
        click("Salvar Alterações")
        waitFor("Salvar Alterações", present = false)
        waitFor("Aluguel de dezembro")

        assertEquals(listOf("Aluguel de dezembro", 1250.0, "2", "1", "2", null),
            listOf("description", "amount", "account_id", "person_id", "category_id", "subcategory_id").map { tx[it] })
    }
}
