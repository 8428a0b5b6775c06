/*
 * Exercises the budget, goal, pending-bill and cash-flow screens reached from Settings, with
 * transactions stored on Backend.server before the screens load them. After Voltar, Settings is
 * already shown, so openSettingsRow is called with fromMain = false. Checks go on the displayed
 * Brazilian-format text and, for a settled bill, on the server row.
 */
package com.example.financeapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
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

    @Test fun budgetSpentAndRemainingThenGoalDeposits() {
        storeTransaction("Feira", 1750.0)
        storeTransaction("Restaurante", 100.0)
        rule.openSettingsRow("Orçamentos")
        rule.waitFor("Salvar orçamento")
        // Saving before a category and a limit are chosen shows an error.
        rule.click("Salvar orçamento")
        rule.onNodeWithText("Escolha a categoria e informe o limite.").assertExists()
        rule.waitFor("Alimentação")
        rule.click("Alimentação")
        rule.field("Limite mensal").performTextInput("1.800")
        rule.click("Salvar orçamento")
        // Both stored expenses use category 1 and count against Alimentação: 1750 + 100 = 1850
        // spent of 1800, which is 50 over.
        rule.waitFor("Gasto R$ 1.850,00 de R$ 1.800,00")
        rule.onNodeWithText("Excedido em R$ 50,00").assertExists()
        // A load replaced by a newer one is no connection failure.
        repeat(2) { rule.clickDesc("Próximo mês") }
        // Two months ahead, nothing is spent.
        rule.waitFor("Gasto R$ 0,00 de R$ 1.800,00")
        repeat(2) { rule.clickDesc("Mês anterior") }
        rule.waitFor("Gasto R$ 1.850,00")
        // Even after the quick month changes, no connection error is shown.
        rule.onNodeWithText("Falha ao conectar com o servidor.").assertDoesNotExist()
        rule.clickDesc("Excluir Alimentação")
        rule.waitFor("Nenhum orçamento.")

        rule.clickDesc("Voltar")
        rule.openSettingsRow("Metas", fromMain = false)
        rule.clickDesc("Adicionar")
        rule.field("Nome").performTextInput("Viagem")
        rule.field("Valor alvo").performTextInput("3.450,90")
        rule.saveDialog()
        rule.waitFor("R$ 0,00 de R$ 3.450,90")
        rule.field("Depósito").performTextInput("250")
        rule.click("Depositar")
        // Deposits add up: 250, then 100 more, gives 350.
        rule.waitFor("R$ 250,00 de R$ 3.450,90")
        rule.field("Depósito").performTextInput("100")
        rule.click("Depositar")
        rule.waitFor("R$ 350,00 de R$ 3.450,90")
        rule.clickDesc("Excluir Viagem")
        rule.waitFor("Nenhum registro.")
    }

    @Test fun pendingBillsFilterSettleAndCashFlow() {
        val today = LocalDate.now()
        storeTransaction("Luz", 120.0, status = "pending")
        storeTransaction("Freela", 800.0, type = "revenue", status = "pending", date = today.plusMonths(1).toString())
        storeTransaction("Salário", 3000.0, type = "revenue", date = today.minusMonths(1).toString())
        rule.openSettingsRow("Contas Pendentes")
        rule.waitFor("Freela")
        // A pagar keeps only expenses, so the Freela revenue disappears.
        rule.click("A pagar")
        rule.waitFor("Freela", present = false)
        rule.click("Pagar")
        // Paying Luz leaves nothing to pay.
        rule.waitFor("Tudo em dia!")
        rule.click("A receber")
        rule.waitFor("Freela")
        assertEquals("paid", Backend.server.table("transactions").single { it["description"] == "Luz" }["status"])

        rule.clickDesc("Voltar")
        rule.openSettingsRow("Fluxo de Caixa", fromMain = false)
        // Cash flow starts from 4.500,00. Last month's paid Salário brings it to 7.500,00, and
        // this month, with Luz now paid, 7.500 - 120 = 7.380,00.
        rule.waitFor("Saldo anterior: R$ 4.500,00")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Saldo R$ 7.500,00"))
        rule.onNodeWithText(MonthHelper.label(today.minusMonths(1).toString().substring(0, 7))).assertExists()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Saldo R$ 7.380,00"))
        rule.onNodeWithText(MonthHelper.label(MonthHelper.getCurrentMonth())).assertExists()
    }
}
