/*
 * Draws one row of the card picker list. It reads the card at the given index and marks the row
 * selected when that card's id matches the card held in selectedCard. It then paints a rounded
 * surface whose click handler, built by EditCardSheetCardClick over selectedCard and
 * showCardPicker, is remembered per card. The row body is left to EditCardSheetCardContent, which
 * gets the selection flag.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.financeapp.network.EntityOption
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.theme.stitchSurfaceContainerLow

internal class EditCardSheetCardItem(
    private val items: List<EntityOption>,
    private val selectedCard: MutableState<EntityOption?>,
    private val showCardPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val card = items[index]
        // Selection compares ids, not object identity, so a separately built copy of the same card
        // still shows as selected.
        val isSelected = card.id == editCardSheetSelectedCard(selectedCard)?.id
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable(
                    onClick = remember(card) { EditCardSheetCardClick(card, selectedCard, showCardPicker) }
                ),
            shape = RoundedCornerShape(14.dp),
            color = if (isSelected) stitchPrimaryContainer.copy(alpha = 0.12f) else stitchSurfaceContainerLow,
        ) { EditCardSheetCardContent(isSelected, card) }
    }
}
