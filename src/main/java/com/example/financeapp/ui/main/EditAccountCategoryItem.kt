/*
 * Renders one clickable row of the full category picker: a round icon badge, the category name,
 * and a check mark on the selected category. The badge's look comes from CategoryIconHelper, keyed
 * by the category name and whether formType is "revenue". A tap writes the chosen category, clears
 * the subcategory and hides the picker. All of this goes through MutableState shared with the
 * list's composer, so one tap both updates every row and closes the picker.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.financeapp.network.EntityOption
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.ui.components.CategoryIconHelper

/** One row of the full category picker list, with the category's icon and a check mark when selected. */
internal class EditAccountCategoryItem(
    val items: List<EntityOption>,
    val selectedCategory: MutableState<EntityOption?>,
    val selectedSubcategory: MutableState<EntityOption?>,
    val formType: MutableState<String>,
    val showAllCategoriesPicker: MutableState<Boolean>
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the lookup throws.
        val option = items[index]
        // isSelected is computed once per composition and drives both the badge colour and the
        // check mark, so the two never disagree; it compares ids, and a null selection matches no
        // row.
        val isSelected = selectedCategory.value?.id == option.id
        // The revenue hint is true only for the exact lowercase string "revenue"; any other
        // formType value, including an empty one, gets the non-revenue look.
        val visual = CategoryIconHelper.getCategoryVisual(
            categoryName = option.name,
            isRevenue = formType.value == "revenue"
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    selectedCategory.value = option
                    // Picking a category resets the subcategory to null, so a subcategory chosen
                    // under an earlier category does not carry over to the new one.
                    selectedSubcategory.value = null
                    showAllCategoriesPicker.value = false
                }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A selected row swaps the category's own bgColor for stitchPrimaryContainer, and
                // the icon inside is told about the selection too, so the badge stands out as a
                // whole.
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = CircleShape,
                    color = if (isSelected) stitchPrimaryContainer else visual.bgColor
                ) { EditAccountCategoryIcon(visual = visual, isSelected = isSelected) }
                Text(text = option.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // The trailing check appears only on the row whose id matches the current selection.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = stitchPrimary
                )
            }
        }
    }
}
