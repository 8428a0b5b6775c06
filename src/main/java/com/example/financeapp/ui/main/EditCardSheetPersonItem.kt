/*
 * Draws one row of the person picker list. The person at index i is highlighted when its id equals
 * the id of the person held in selectedPerson. Tapping the row runs EditCardSheetPersonClick over
 * selectedPerson and showPersonPicker, and that handler is remembered per person.
 * EditCardSheetPersonContent fills the row.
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
import androidx.compose.ui.unit.dp

import com.example.financeapp.network.EntityOption
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.theme.stitchSurfaceContainerLow

/** Item do seletor de pessoas. */
class EditCardSheetPersonItem(
    private val items: List<EntityOption>,
    private val selectedPerson: MutableState<EntityOption?>,
    private val showPersonPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val p = items[i]
        val isSelected = p.id == editCardSheetSelectedPerson(selectedPerson)?.id
        // Because remember is keyed on p, the same click handler is kept across recompositions
        // until a different person appears at this position.
        Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(p) { EditCardSheetPersonClick(p, selectedPerson, showPersonPicker) }),
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) stitchPrimaryContainer.copy(0.12f) else stitchSurfaceContainerLow) {
            EditCardSheetPersonContent(isSelected, p)
        }
    }
}
