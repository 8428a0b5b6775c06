/*
 * Holds fixed composable lambdas for a pending-bills screen: a back icon, a two-line title, a
 * refresh icon, an empty-state message and two list-item bodies. Each one is a val on a single
 * object, so every caller reuses the same lambda instance instead of building a new one on each
 * recomposition. The two LazyItemScope lambdas can be handed straight to a lazy list's item
 * builder. The empty-state item does not define its own card content; it reads it from another val
 * in this object.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.financeapp.theme.stitchGreen
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchOutlineVariant
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest

// Shared composable lambdas used by the pending bills screen.
object PendingBillsScreenSingletons {
    /**
     * Back-navigation icon. It has no visible label, so contentDescription is what screen readers
     * announce. It uses the same stitchOnSurface tint as the title text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
            tint = stitchOnSurface
        )
    }

    /**
     * Title block for the screen's top bar. A bold heading sits above a smaller subtitle, and both
     * are aligned to the start edge.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Contas Pendentes",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = stitchOnSurface
            )
            // The subtitle uses the muted variant color and the small body style so it stays
            // visually secondary to the heading.
            Text(
                text = "A pagar e a receber com baixa rápida",
                style = MaterialTheme.typography.bodySmall,
                color = stitchOnSurfaceVariant
            )
        }
    }

    /**
     * Refresh action icon. It is tinted with stitchPrimary rather than the on-surface color, which
     * sets it apart from the back icon.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Atualizar",
            tint = stitchPrimary
        )
    }

    // Content of the empty-state card
    internal val emptyStateContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // contentDescription is null, so screen readers skip this icon; the text below already
            // states the message. The 52.dp size replaces Icon's default size.
            Icon(
                imageVector = Icons.Default.CheckCircleOutline,
                contentDescription = null,
                tint = stitchGreen,
                modifier = Modifier.size(52.dp)
            )
            Text(
                text = "Tudo em dia!",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = stitchOnSurface
            )
            Text(
                text = "Não há contas pendentes para os filtros selecionados.",
                color = stitchOnSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Empty-state list item. The rounded Surface takes emptyStateContent as its content. Its border
     * uses 25% alpha, so the outline shows only faintly against the lowest-surface fill.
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

    /**
     * Content-free list item that only adds 32.dp of vertical space.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(32.dp))
    }
}
