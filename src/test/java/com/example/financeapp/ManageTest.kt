package com.example.financeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }
    private fun click(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)
    private fun save() {
        click("Salvar")
        waitFor("Salvar", present = false)
    }
    private fun amountIs(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun open(row: String) {
        waitFor("Ajustes")
        rule.onNodeWithText("Ajustes").performClick()
        waitFor("Contas")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
        click(row)
        waitFor("Adicionar", present = false)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Nenhum registro.").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun accountsCreateEditDeleteWithBalances() {
        storeTransaction("Mercado", 100.0)
        storeTransaction("Pendente", 999.0, status = "pending")
        open("Contas")
        waitFor("Saldo: R$ 1.400,00")
        rule.onNodeWithContentDescription("Adicionar").performSemanticsAction(SemanticsActions.OnClick)
        click("Salvar")
        rule.onNodeWithText("Informe o nome.").assertExists()
        field("Nome").performTextInput("Carteira")
        field("Saldo inicial").performTextInput("50")
        save()
        waitFor("Saldo: R$ 50,00")

        rule.onNodeWithContentDescription("Editar Carteira").performSemanticsAction(SemanticsActions.OnClick)
        field("Nome").performTextClearance()
        field("Nome").performTextInput("Carteira Física")
        save()
        waitFor("Carteira Física")
        rule.onNodeWithContentDescription("Excluir Carteira Física").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Carteira", present = false)
        assertEquals(2, Backend.server.table("accounts").size)
    }

    @Test fun categoriesAndPeople() {
        open("Categorias")
        waitFor("Moradia")
        rule.onNodeWithContentDescription("Adicionar").performSemanticsAction(SemanticsActions.OnClick)
        field("Nome").performTextInput("Aluguel")
        rule.onNode(hasText("Moradia") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        save()
        waitFor("Aluguel")
        val sub = Backend.server.table("subcategories").single { it["name"] == "Aluguel" }
        assertEquals(listOf("2", "expense"), listOf(sub["parent_id"], sub["type"]))
        rule.onNodeWithContentDescription("Excluir Moradia").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Aluguel", present = false)

        rule.onNodeWithContentDescription("Voltar").performSemanticsAction(SemanticsActions.OnClick)
        click("Pessoas")
        waitFor("Carlos")
        rule.onNodeWithContentDescription("Adicionar").performSemanticsAction(SemanticsActions.OnClick)
        field("Nome").performTextInput("Bia")
        save()
        waitFor("Bia")
    }

    @Test fun cardInvoiceByCompetenceAndPayment() {
        val today = LocalDate.now()
        val closing = 25
        val current = (if (today.dayOfMonth > closing) today.plusMonths(1) else today).withDayOfMonth(10)
        val card = mapOf("card_id" to "1", "account_id" to null)
        storeTransaction("Loja", 100.0, date = current.toString(), extra = card)
        storeTransaction("Posto", 30.0, date = current.minusMonths(1).withDayOfMonth(28).toString(), extra = card)
        storeTransaction("Viagem", 500.0, date = current.withDayOfMonth(26).toString(), extra = card)
        open("Cartões de Crédito")
        waitFor("R$ 130,00")

        click("Pagar fatura")
        amountIs("130,00")
        click("Competência")
        click(com.example.financeapp.ui.main.MonthHelper.label(current.plusMonths(1).toString().substring(0, 7)))
        amountIs("500,00")
        click("Competência")
        click(com.example.financeapp.ui.main.MonthHelper.label(current.toString().substring(0, 7)))
        amountIs("130,00")
        click("Conta Corrente")
        click("Pagar")
        waitFor("R$ 0,00")

        val payment = Backend.server.table("transactions").single { it["account_id"] == "1" }
        assertEquals(130.0, payment["amount"])
        assertTrue(Backend.server.table("invoice_closures").isNotEmpty())
    }
}
