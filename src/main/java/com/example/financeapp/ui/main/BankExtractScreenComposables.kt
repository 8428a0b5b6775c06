/*
 * Composable slot lambdas for a bank-statement screen, stored as values so callers can pass them
 * straight into content parameters instead of writing the same small blocks again. They cover a
 * retry button label, month navigation chevrons, small account icons, a receipt badge, a status
 * label and an empty-list message. The empty-list message is built in two layers:
 * emptyStateContent draws the message, and emptyStateItem wraps it in a bordered card for use as a
 * lazy list row.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchOutlineVariant
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchSurfaceContainerLowest
import com.example.financeapp.theme.stitchTertiary

/**
 * The RowScope receiver means this can only be invoked where a RowScope is in scope, which matches
 * the content slot of a Material3 Button. The white text relies on the button supplying a dark or
 * coloured container.
 */
internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Tentar novamente", color = Color.White) }

/**
 * Both chevrons carry a contentDescription so screen readers announce the navigation action. The
 * icons below pass null, which marks them as decorative.
 */
internal val previousMonthIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChevronLeft, contentDescription = "Mês anterior", tint = stitchOnSurfaceVariant) }

internal val nextMonthIcon: @Composable () -> Unit = { Icon(Icons.Filled.ChevronRight, contentDescription = "Próximo mês", tint = stitchOnSurfaceVariant) }

/**
 * The size is fixed here at 16 dp, so call sites place the icon without choosing a size.
 */
internal val accountBalanceIcon: @Composable () -> Unit = { Icon(Icons.Filled.AccountBalance, contentDescription = null, modifier = Modifier.size(16.dp)) }

internal val accountBalanceWalletIcon: @Composable () -> Unit = { Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(16.dp)) }

/**
 * The Box has no modifier, so it wraps the 18 dp icon tightly.
 */
internal val receiptIconBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.ReceiptLong, contentDescription = null, modifier = Modifier.size(18.dp), tint = stitchPrimary)
    }
}

internal val efetivadosLabel: @Composable () -> Unit = { Text(text = "Efetivados", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = stitchTertiary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

/**
 * spacedBy puts 8 dp only between children. Three children give two gaps, or 16 dp, inside 32 dp
 * of padding on every side.
 */
internal val emptyStateContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An alpha of 0.6 dims the inbox icon below the full-strength title text.
        Icon(
            imageVector = Icons.Filled.Inbox,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = stitchOnSurfaceVariant.copy(alpha = 0.6f)
        )
        Text(
            text = "Nenhum lançamento efetivado",
            color = stitchOnSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Não há movimentações pagas registradas para o período selecionado.",
            color = stitchOnSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

/**
 * The LazyItemScope receiver matches the content lambda of a lazy list item. The card's border
 * stays faint at 0.15 alpha.
 */
internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        shape = RoundedCornerShape(16.dp),
        color = stitchSurfaceContainerLowest,
        border = BorderStroke(1.dp, stitchOutlineVariant.copy(alpha = 0.15f))
    ) {
        emptyStateContent()
    }
}
