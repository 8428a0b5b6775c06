/*
 * Drives a screen that lists one month's subcategory totals for a chosen type, with optional
 * parent category and expense source filters. The month, type, source filter and selected category
 * live in Compose state, and every setter that changes them calls loadData. loadData fetches a
 * category-to-type map once, then the extract for the current filters, narrows and re-totals it
 * locally, and publishes Loading, Success or Error through uiState.
 */
package com.example.financeapp.ui.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SubcategoryExtractViewModel : ViewModel() {
    private val api = NetworkModule.retrofit.create(TransactionApi::class.java)

    /**
     * Starts as Loading and only loadData writes it, always setting Loading before each fetch.
     */
    private val _uiState = MutableStateFlow<SubcategoryExtractUiState>(SubcategoryExtractUiState.Loading)
    val uiState: StateFlow<SubcategoryExtractUiState> = _uiState

    /**
     * These four values are the query inputs read by loadData; the private setters mean they
     * change only through the methods below.
     */
    var currentMonth by mutableStateOf(MonthHelper.getCurrentMonth())
        private set
    var currentType by mutableStateOf("expense")
        private set
    var expenseSourceFilter by mutableStateOf("all")
        private set
    /**
     * Blank means no category filter; loadData then sends a null categoryId.
     */
    var selectedCategoryId by mutableStateOf("")
        private set

    /**
     * Category and subcategory ids mapped to their type, filled on the first successful fetch and
     * kept for later loads.
     */
    private var categoryTypesMap = emptyMap<String, String>()

    /** The load in flight; a new load cancels it, so an earlier answer never replaces a later one. */
    private var loadJob: Job? = null

    /**
     * Blank or null arguments keep the current values, and data loads even when nothing changed.
     */
    fun initialize(month: String? = null, categoryId: String? = null) {
        if (!month.isNullOrBlank()) {
            this.currentMonth = month
        }
        if (!categoryId.isNullOrBlank()) {
            this.selectedCategoryId = categoryId
        }
        loadData()
    }

    fun setMonth(month: String) {
        currentMonth = month
        loadData()
    }

    fun nextMonth() {
        currentMonth = MonthHelper.addMonths(currentMonth, 1)
        loadData()
    }

    fun previousMonth() {
        currentMonth = MonthHelper.addMonths(currentMonth, -1)
        loadData()
    }

    /**
     * Same-type calls do nothing; a real change clears the selected category so a category picked
     * under the old type is not sent as a filter.
     */
    fun setType(type: String) {
        if (currentType != type) {
            currentType = type
            selectedCategoryId = ""
            loadData()
        }
    }

    fun setSourceFilter(source: String) {
        if (expenseSourceFilter != source) {
            expenseSourceFilter = source
            loadData()
        }
    }

    fun selectCategory(categoryId: String) {
        selectedCategoryId = categoryId
        loadData()
    }

    fun loadData() {
        _uiState.value = SubcategoryExtractUiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A failing session lookup is treated as no user, and the requests still go out with a
            // null userId.
            val userId = try { SessionManager.getInstance().getUserId() } catch (e: Exception) { null }

            // Carrega o dicionário de tipos caso vazio para filtragem na tela
            try {
                // A failed or unsuccessful fetch leaves the map empty, so it is tried again on the
                // next load, and parent types then fall back to the server value alone.
                if (categoryTypesMap.isEmpty()) {
                    val catResp = api.getManageCategories(userId)
                    if (catResp.success) {
                        val map = mutableMapOf<String, String>()
                        catResp.categories.forEach { map[it.id] = it.type }
                        // Subcategories are written after categories, so an id present in both
                        // ends up with the subcategory's type.
                        catResp.subcategories.forEach { map[it.id] = it.type }
                        categoryTypesMap = map
                    }
                }
            } catch (_: Exception) {}

            try {
                // Only the expense type with a filter other than "account" sends "1"; income and
                // the "account" filter send "0".
                val sourceFlag = if (currentType == "expense" && expenseSourceFilter != "account") "1" else "0"
                val catFilter = if (selectedCategoryId.isNotBlank()) selectedCategoryId else null

                val response = api.getSubcategoryExtract(
                    userId = userId,
                    month = currentMonth,
                    type = currentType,
                    categoryId = catFilter,
                    sourceFlag = sourceFlag
                )

                if (response.success) {
                    // Filtra parent_options visíveis
                    val visibleParentOptions = response.parent_options.filter { parent ->
                        val confirmedType = parent.type ?: categoryTypesMap[parent.id]
                        // A parent shows when no type is known for it, its type matches the
                        // current one, or its type is "both".
                        confirmedType.isNullOrBlank() || confirmedType == currentType || confirmedType == "both"
                    }

                    // Aplica filtro de fonte local na lista de subcategorias, se ativado
                    val filteredSubcategories = if (currentType == "expense" && expenseSourceFilter != "all") {
                        // Keeps only transactions whose source equals the filter, drops
                        // subcategories left empty, and rebuilds count and total from what
                        // remains.
                        val sourceFiltered = response.subcategories.mapNotNull { subCat ->
                            val filteredTxs = subCat.transactions.filter { tx ->
                                tx.source == expenseSourceFilter
                            }

                            if (filteredTxs.isEmpty()) null
                            else {
                                val subtotal = filteredTxs.sumOf { it.amount }
                                subCat.copy(
                                    transactions = filteredTxs,
                                    count = filteredTxs.size,
                                    total = subtotal
                                )
                            }
                        }.sortedByDescending { it.total }

                        // Recalibra os percentuais
                        val divisor = sourceFiltered.sumOf { it.total }
                        // Percent keeps one decimal: a total of 1 over a divisor of 3 gives
                        // 333.33, which rounds to 333 and becomes 33.3.
                        sourceFiltered.map { subCat ->
                            subCat.copy(
                                percent = if (divisor > 0.0) {
                                    ((subCat.total / divisor) * 1000).roundToInt() / 10.0
                                } else {
                                    // Reached when nothing passes the filter or every remaining
                                    // total sums to zero, which avoids dividing by zero.
                                    0.0
                                }
                            )
                        }
                    } else {
                        response.subcategories
                    }

                    // With the local source filter on, grand total and count come from the
                    // filtered list so they match what is shown; otherwise the server figures are
                    // used.
                    val totalGrand = if (currentType == "expense" && expenseSourceFilter != "all") {
                        filteredSubcategories.sumOf { it.total }
                    } else {
                        response.grand_total
                    }

                    val totalCount = if (currentType == "expense" && expenseSourceFilter != "all") {
                        filteredSubcategories.sumOf { it.count }
                    } else {
                        response.total_count
                    }

                    val processedResponse = response.copy(
                        grand_total = totalGrand,
                        total_count = totalCount,
                        parent_options = visibleParentOptions,
                        subcategories = filteredSubcategories
                    )
                    _uiState.value = SubcategoryExtractUiState.Success(processedResponse)
                } else {
                    // A missing server message or exception message falls back to a fixed text, so
                    // Error always carries a string.
                    _uiState.value = SubcategoryExtractUiState.Error(response.message ?: "Erro ao carregar dados.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = SubcategoryExtractUiState.Error(e.message ?: "Falha ao conectar com o servidor.")
            }
        }
    }
}
