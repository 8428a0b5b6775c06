/*
 * Holds fixed composable content blocks for a subcategory extract screen: a retry label, previous
 * and next month chevron icons, and an empty-state card. They are stored once as object properties
 * rather than rebuilt at each call. The card at the end reuses the empty-state column, so the
 * declaration order of the properties matters.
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
import androidx.compose.material.icons.filled.AccountTree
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

// Lambdas composáveis fixos usados pela tela de extrato por subcategoria.
@Suppress("unused")
object SubcategoryExtractScreenSingletons {
    /**
     * The RowScope receiver lets this label serve as the content of a slot that lays out its
     * children in a row.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Tentar novamente")
    }

    /**
     * The content description is read by accessibility services, since the chevron alone conveys
     * no meaning.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ChevronLeft, "Mês anterior", tint = stitchOnSurfaceVariant)
    }

    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ChevronRight, "Próximo mês", tint = stitchOnSurfaceVariant)
    }

    internal val emptyStateContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The null content description marks the icon as decorative, so screen readers skip it
            // and rely on the texts below.
            Icon(Icons.Filled.AccountTree, null, modifier = Modifier.size(48.dp), tint = stitchOutline)
            Spacer(modifier = Modifier.height(10.dp))
            Text("Nenhuma subcategoria com movimento", color = stitchOnSurfaceVariant, fontWeight = FontWeight.SemiBold)
            Text(
                "Não encontramos lançamentos para o filtro selecionado.",
                color = stitchOutline,
                fontSize = 12.sp
            )
        }
    }

    /**
     * The LazyItemScope receiver means this is meant to be emitted as a lazy list item. Object
     * properties initialize in declaration order, so the column lambda declared above must stay
     * before this one or the content reference would be null at initialization.
     */
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = stitchSurfaceContainerLowest,
            border = BorderStroke(1.dp, stitchOutlineVariant.copy(alpha = 0.25f)),
            content = emptyStateContent
        )
    }
}
