/*
 * Supplies the content for dashboard transaction rows in a lazy list. Invoke looks up the
 * TransactionInfo at the given index and passes it to StitchTransactionCard, which draws the row.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.financeapp.network.TransactionInfo

class DashboardTransactionItemContent(
    private val items: List<TransactionInfo>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        StitchTransactionCard(items[index])
    }
}
