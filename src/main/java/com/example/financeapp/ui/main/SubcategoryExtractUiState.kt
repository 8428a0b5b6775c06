package com.example.financeapp.ui.main

import com.example.financeapp.network.SubcategoryExtractResponse

sealed class SubcategoryExtractUiState {
    object Loading : SubcategoryExtractUiState()
    data class Success(val data: SubcategoryExtractResponse) : SubcategoryExtractUiState()
    data class Error(val message: String) : SubcategoryExtractUiState()
}
