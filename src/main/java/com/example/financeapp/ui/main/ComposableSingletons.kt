/*
 * Keeps reusable composable content lambdas as fixed values in a singleton. Callers pass them to
 * other composables' content slots instead of writing new lambdas inline. The retry label takes a
 * RowScope receiver, the month arrows fit icon slots, and the empty-state card takes a
 * LazyItemScope receiver so it can be used as a lazy-list item. No state is shared, and the values
 * can be used in any order.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchOutline
import com.example.financeapp.theme.stitchOutlineVariant
import com.example.financeapp.theme.stitchSurfaceContainerLowest

/**
 * Each val is created once when the object first loads, so every caller gets the same lambda
 * instance and Compose sees an unchanged parameter across recompositions.
 */
object ComposableSingletons {

    /**
     * The RowScope receiver matches Row-based content slots, such as the content of Material
     * buttons.
     */
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Tentar novamente") }

    /**
     * The content description gives screen readers a label, since the arrow shows no text.
     */
    val previousMonthIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChevronLeft, "Mês anterior", tint = stitchOnSurfaceVariant) }

    val nextMonthIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChevronRight, "Próximo mês", tint = stitchOnSurfaceVariant) }

    // Empty-state card shown when the category has no entries for the period
    val emptyExtractItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = stitchSurfaceContainerLowest,
            border = BorderStroke(1.dp, stitchOutlineVariant.copy(alpha = 0.25f))
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null description marks the icon as decorative, because the two texts below
                // already describe the empty state.
                Icon(Icons.Filled.Category, contentDescription = null, modifier = Modifier.size(48.dp), tint = stitchOutline)
                Spacer(modifier = Modifier.height(10.dp))
                Text("Nenhum lançamento encontrado", color = stitchOnSurfaceVariant, fontWeight = FontWeight.SemiBold)
                // The 12sp size and outline colour make this line read as secondary to the bold
                // headline above it.
                Text("Não há despesas nesta categoria para este período.", color = stitchOutline, fontSize = 12.sp)
            }
        }
    }
}
