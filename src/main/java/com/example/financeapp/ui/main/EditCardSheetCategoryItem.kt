/*
 * Draws one row of the full category picker. The category at index i is highlighted when its id
 * matches the category held in selectedCategory. Tapping the row runs EditCardSheetCategoryClick,
 * which receives selectedCategory, selectedSubcategory and showAllCategoriesPicker.
 * EditCardSheetCategoryContent renders the row with the selection flag.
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

/** Picker de categoria: item da lista. */
class EditCardSheetCategoryItem(
    private val items: List<EntityOption>,
    private val selectedCategory: MutableState<EntityOption?>,
    private val selectedSubcategory: MutableState<EntityOption?>,
    private val showAllCategoriesPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val c = items[i]
        val isSelected = c.id == editCardSheetSelectedCategory(selectedCategory)?.id
        // The handler is keyed on c alone, so it is rebuilt only when a different category lands
        // at this position, not when the selection changes.
        Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(c) { EditCardSheetCategoryClick(c, selectedCategory, selectedSubcategory, showAllCategoriesPicker) }),
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) stitchPrimaryContainer.copy(0.12f) else stitchSurfaceContainerLow) {
            EditCardSheetCategoryContent(isSelected, c)
        }
    }
}
