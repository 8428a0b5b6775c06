package com.example.financeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.example.financeapp.ui.main.MonthHelper
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanningTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
    private fun clickDesc(text: String) = rule.onNodeWithContentDescription(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun open(row: String, fromMain: Boolean = true) {
        if (fromMain) {
            waitFor("Ajustes")
            rule.onNodeWithText("Ajustes").performClick()
        }
        waitFor("Contas")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(row))
        click(row)
    }

    @Test fun budgetSpentAndRemainingThenGoalDeposits() {
        storeTransaction("Feira", 450.0)
        storeTransaction("Restaurante", 100.0)
        open("Orçamentos")
        waitFor("Salvar orçamento")
        click("Salvar orçamento")
        rule.onNodeWithText("Escolha a categoria e informe o limite.").assertExists()
        waitFor("Alimentação")
        click("Alimentação")
        field("Limite mensal").performTextInput("500")
        click("Salvar orçamento")
        waitFor("Gasto R$ 550,00 de R$ 500,00")
        rule.onNodeWithText("Excedido em R$ 50,00").assertExists()
        clickDesc("Excluir Alimentação")
        waitFor("Nenhum orçamento.")

        clickDesc("Voltar")
        open("Metas", fromMain = false)
        clickDesc("Adicionar")
        field("Nome").performTextInput("Viagem")
        field("Valor alvo").performTextInput("1000")
        click("Salvar")
        waitFor("R$ 0,00 de R$ 1.000,00")
        field("Depósito").performTextInput("250")
        click("Depositar")
        waitFor("R$ 250,00 de R$ 1.000,00")
        field("Depósito").performTextInput("100")
        click("Depositar")
        waitFor("R$ 350,00 de R$ 1.000,00")
        clickDesc("Excluir Viagem")
        waitFor("Nenhum registro.")
    }

    @Test fun pendingBillsFilterSettleAndCashFlow() {
        val today = LocalDate.now()
        storeTransaction("Luz", 120.0, status = "pending")
        storeTransaction("Freela", 800.0, type = "revenue", status = "pending", date = today.plusMonths(1).toString())
        storeTransaction("Salário", 3000.0, type = "revenue", date = today.minusMonths(1).toString())
        open("Contas Pendentes")
        waitFor("Freela")
        click("A pagar")
        waitFor("Freela", present = false)
        click("Pagar")
        waitFor("Tudo em dia!")
        click("A receber")
        waitFor("Freela")
        assertEquals("paid", Backend.server.table("transactions").single { it["description"] == "Luz" }["status"])

        clickDesc("Voltar")
        open("Fluxo de Caixa", fromMain = false)
        waitFor("Saldo anterior: R$ 4.500,00")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Saldo R$ 7.500,00"))
        rule.onNodeWithText(MonthHelper.label(today.minusMonths(1).toString().substring(0, 7))).assertExists()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Saldo R$ 7.380,00"))
        rule.onNodeWithText(MonthHelper.label(MonthHelper.getCurrentMonth())).assertExists()
    }
}
