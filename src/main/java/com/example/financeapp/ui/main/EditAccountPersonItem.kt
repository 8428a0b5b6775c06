/*
 * Renders one clickable row of a person picker inside a lazy list, taking the person at the given
 * index from items. The three states are shared with whatever composes the picker. A tap therefore
 * both records the choice in selectedPerson and closes the picker through showPersonPicker.
 * selectedPerson is read during composition, so after a tap every visible row recomposes and the
 * check mark moves to the new choice.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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

/** One row of the person picker list; the selected person gets a check mark. */
internal class EditAccountPersonItem(
    val items: List<EntityOption>,
    val selectedPerson: MutableState<EntityOption?>,
    val showPersonPicker: MutableState<Boolean>
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val option = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    selectedPerson.value = option
                    // Closing the picker in the same click handler means one tap both selects and
                    // dismisses; there is no separate confirm step.
                    showPersonPicker.value = false
                }
                .padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = option.name, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Rows are matched by id rather than by object, so an option with the same id from a
            // reloaded list still shows the check; a null selection leaves every row unchecked.
            if (selectedPerson.value?.id == option.id) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = stitchPrimary
                )
            }
        }
    }
}
