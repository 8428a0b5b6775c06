/*
 * Drives the reports screens of MainActivity under Robolectric against Backend.server, and also
 * checks SubcategoryExtractViewModel directly. seed() stores five transactions and opens the
 * reports tab. The UI tests then compare each extract's totals and percentages with sums worked
 * from those rows. The view-model test calls a filter setter, then polls the state through
 * settled() before reading the Success data.
 */
package com.example.financeapp

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.example.financeapp.ui.main.MonthHelper
import com.example.financeapp.ui.main.SubcategoryExtractUiState
import com.example.financeapp.ui.main.SubcategoryExtractViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    /**
     * Order 0 makes the session rule the outer one, so the logged-in session exists before the
     * compose rule launches MainActivity.
     */
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val today = LocalDate.now()

    private fun back() = rule.onNodeWithContentDescription("Voltar").performClick()

    private fun seed() {
        // Four of these rows fall in the current month and one falls in the previous month. Jantar
        // is on card 1 with account_id null, so the bank extract, which filters on account_id,
        // leaves it out. The category, tag and person extracts still count it.
        storeTransaction("Salário", 5000.0, type = "revenue", date = today.withDayOfMonth(1).toString(), extra = mapOf("category_id" to "3"))
        storeTransaction("Feira", 300.0, date = today.withDayOfMonth(2).toString(), extra = mapOf("subcategory_id" to "11", "tags" to "casa, mercado", "person_id" to "1"))
        storeTransaction("Aluguel", 700.0, date = today.withDayOfMonth(3).toString(), extra = mapOf("category_id" to "2", "tags" to "casa"))
        storeTransaction("Jantar", 100.0, extra = mapOf("subcategory_id" to "12", "card_id" to "1", "account_id" to null))
        storeTransaction("Mês passado", 50.0, date = today.minusMonths(1).toString())
        rule.waitFor("Relatórios")
        rule.onNodeWithText("Relatórios").performClick()
        rule.waitFor("Por categoria")
    }

    @Test fun bankAndCategoryExtractsWithErrorRetryAndEmptyMonth() {
        seed()
        rule.click("Extrato bancário")
        // The server's opening balance is the initial balance plus all account moves dated before
        // the month, so last month's 50,00 expense is already in it. The closing balance is 1.450
        // + 5.000 − 300 − 700 = 5.450; Jantar is not counted.
        rule.waitFor("Saldo inicial R$ 1.450,00 • final R$ 5.450,00")
        // Entries are sorted by date and each carries a running balance. 6.150,00 is the balance
        // on the day-2 row: 1.450 + 5.000 − 300.
        rule.onNodeWithText("Saldo R$ 6.150,00").assertExists()
        rule.onNodeWithContentDescription("Próximo mês").performClick()
        rule.waitFor("Nenhum lançamento efetivado")
        back()

        // While offline is set, the server closes every connection without an answer, so the
        // category request fails. The flag is cleared before the retry so that the retry succeeds.
        Backend.server.offline = true
        rule.click("Por categoria")
        rule.waitFor("Falha ao conectar com o servidor.")
        Backend.server.offline = false
        rule.click("Tentar novamente")
        // The month's expenses are Feira 300, Aluguel 700 and Jantar 100, which sum to 1.100.
        rule.waitFor("Total de despesas: R$ 1.100,00")
        // The server rounds with round(part / whole × 1000) / 10. Aluguel gives 700 / 1100 → 63.6.
        // Feira and Jantar have no category_id, so they group together: 400 / 1100 → 36.4.
        rule.onNodeWithText("1 lançamento(s) • 63.6%").assertExists()
        rule.onNodeWithText("2 lançamento(s) • 36.4%").assertExists()
    }

    @Test fun tagPersonAndSubcategoryExtracts() {
        seed()
        rule.click("Por tag")
        rule.waitFor("#casa")
        // Feira and Aluguel both carry "casa". The total sums each tagged transaction once, so it
        // is 300 + 700. The #casa row is then 1.000 of 1.000.
        rule.onNodeWithText("Total com tags: R$ 1.000,00").assertExists()
        rule.onNodeWithText("2 lançamento(s) • 100.0%").assertExists()
        back()
        rule.click("Por pessoa")
        rule.waitFor("Carlos")
        // Person 1 has only Feira: 300 / 1100 → 27.3.
        rule.onNodeWithText("1 lançamento(s) • 27.3%").assertExists()
        back()
        // Picks this person on the reports screen, and the person extract then asks for that
        // person_id only.
        rule.click("Carlos")
        repeat(2) { // the chosen person is still chosen after coming back
            rule.click("Por pessoa")
            rule.waitFor("Total de despesas: R$ 300,00")
            rule.onNodeWithText("1 lançamento(s) • 100.0%").assertExists()
            back()
        }
        rule.click("Por subcategoria")
        // The subcategory extract does not filter by person. With cards included it counts Feira,
        // Aluguel and Jantar.
        rule.waitFor("Total (3 lançamentos): R$ 1.100,00")
        // Aluguel has no subcategory_id, so it groups under "none-2". No subcategory has that id,
        // so the fallback name is used, and the parent is category 2's name.
        rule.onNodeWithText("Moradia › Sem subcategoria").assertExists()
    }

    /**
     * Idles the main looper on each pass so that posted state updates are applied. It returns the
     * first state that is not Loading. After 10 s it returns whatever state is current, and the
     * caller's cast then fails.
     */
    private fun SubcategoryExtractViewModel.settled(): SubcategoryExtractUiState {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            uiState.value.takeIf { it !is SubcategoryExtractUiState.Loading }?.let { return it }
            Thread.sleep(20)
        }
        return uiState.value
    }

    @Test fun subcategoryViewModelFiltersAndRetotals() {
        // Diversos has type both, so it is expected among the parent options for expenses and for
        // revenue.
        Backend.server.insert("categories", mutableMapOf("user_id" to "1", "name" to "Diversos", "type" to "both"))
        storeTransaction("Feira", 300.0, extra = mapOf("subcategory_id" to "11"))
        storeTransaction("Jantar", 100.0, extra = mapOf("subcategory_id" to "12", "card_id" to "1", "account_id" to null))
        storeTransaction("Lanche", 50.0, extra = mapOf("subcategory_id" to "12", "card_id" to "1", "account_id" to null))
        val vm = SubcategoryExtractViewModel()
        vm.initialize(MonthHelper.getCurrentMonth(), "1")
        var data = (vm.settled() as SubcategoryExtractUiState.Success).data
        assertEquals(listOf("Alimentação", "Moradia", "Diversos"), data.parent_options.map { it.name })
        // 300 + 100 + 50 across both sources.
        assertEquals(450.0, data.grand_total, 0.0)

        vm.setSourceFilter("card")
        data = (vm.settled() as SubcategoryExtractUiState.Success).data
        // Jantar and Lanche share subcategory 12, so the group total is 150. Its percent is 100
        // rather than the server's 33.3 (150 of 450), so the card filter recomputes totals over
        // the card rows alone.
        assertEquals(listOf(150.0), data.subcategories.map { it.total })
        assertEquals(listOf(100.0), data.subcategories.map { it.percent })
        assertEquals(2, data.total_count)

        vm.setSourceFilter("account")
        data = (vm.settled() as SubcategoryExtractUiState.Success).data
        assertEquals(listOf(300.0), data.subcategories.map { it.total })
        // The server handles /api/mobile/ requests while locked on itself. Holding that lock here
        // queues both month requests, and they are then answered in either order.
        synchronized(Backend.server) { // last month's answer may come after this month's
            vm.previousMonth()
            vm.nextMonth()
            Thread.sleep(500)
        }
        vm.settled()
        Thread.sleep(500)
        // The current month's 300 must win even when the previous month's answer arrives last.
        assertEquals(300.0, (vm.settled() as SubcategoryExtractUiState.Success).data.grand_total, 0.0)

        vm.setType("revenue")
        // The category choice is cleared at once when the type changes, before any reload
        // finishes.
        assertEquals("", vm.selectedCategoryId)
        data = (vm.settled() as SubcategoryExtractUiState.Success).data
        assertEquals(listOf("Salário", "Diversos"), data.parent_options.map { it.name })
    }
}
