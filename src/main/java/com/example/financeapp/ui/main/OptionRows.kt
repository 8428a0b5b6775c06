/*
 * The picker rows of the transaction forms (AddTransactionScreen and the edit sheets of
 * TransactionListScreen): what a tap selects, and how a row looks.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.financeapp.network.EntityOption
import com.example.financeapp.theme.stitchOnPrimaryContainer
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchPrimary
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.ui.components.CategoryIconHelper
import com.example.financeapp.ui.components.CategoryVisual

/** The row Surface of the compiled-shape item contents; body is a (Composer, Int) content block. */
@Suppress("UNCHECKED_CAST")
internal val optionSurface: @Composable (Int, Modifier, Shape, Color, Any) -> Unit = { key, modifier, shape, color, body ->
    Surface(
        modifier = modifier,
        shape = shape,
        color = color,
        content = rememberComposableLambda(key, true, body) as @Composable () -> Unit
    )
}

/**
 * Every picker row in this file is laid out here: the caller's badge, then the name taking the
 * remaining width, then a check icon shown only for the selected option.
 */
@Composable
internal fun OptionRowBody(name: String, isSelected: Boolean, badge: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        badge()
        Text(name, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium, color = stitchOnSurface)
        // The content description lets screen readers announce which option is selected.
        if (isSelected) Icon(Icons.Filled.Check, contentDescription = "Selecionado", tint = stitchPrimary)
    }
}

@Composable
private fun PlainBadge(icon: ImageVector) {
    Icon(icon, contentDescription = null, tint = stitchPrimary, modifier = Modifier.size(20.dp))
}

/**
 * The circle's colour comes from CategoryIconHelper's visual for the name and revenue flag, and
 * the selected fill replaces it; the icon inside follows the same selected switch.
 */
@Composable
private fun CategoryBadge(name: String, isRevenue: Boolean, isSelected: Boolean) {
    val visual = CategoryIconHelper.getCategoryVisual(categoryName = name, isRevenue = isRevenue)
    Surface(modifier = Modifier.size(32.dp), shape = CircleShape, color = if (isSelected) stitchPrimaryContainer else visual.bgColor) {
        EditAccountCategoryIcon(visual = visual, isSelected = isSelected)
    }
}

/**
 * Centres an 18.dp icon in a 32.dp box, the same size as CategoryBadge's circle; when selected,
 * the tint switches to the on-primary-container colour so the icon contrasts with the selected
 * fill.
 */
@Composable
internal fun EditAccountCategoryIcon(visual: CategoryVisual, isSelected: Boolean) {
    Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
        Icon(
            visual.icon,
            contentDescription = null,
            tint = if (isSelected) stitchOnPrimaryContainer else visual.iconColor,
            modifier = Modifier.size(18.dp)
        )
    }
}

/** Picks an account (clearing the card) or a card (clearing the account), then closes the picker. */
@Suppress("UNCHECKED_CAST")
class CardOptionClick(
    private val isCardMode: Boolean,
    private val opt: EntityOption,
    private val selectedCardDelegate: MutableState<*>,
    private val selectedAccountDelegate: MutableState<*>,
    private val showAccountOrCardPickerDelegate: MutableState<*>,
) : () -> Unit {
    /**
     * Card and account are exclusive: in card mode the card gets opt and the account is cleared,
     * otherwise the reverse. The casts are unchecked, so callers must pass states holding
     * EntityOption? and Boolean.
     */
    override fun invoke() {
        (selectedCardDelegate as MutableState<EntityOption?>).value = if (isCardMode) opt else null
        (selectedAccountDelegate as MutableState<EntityOption?>).value = if (isCardMode) null else opt
        (showAccountOrCardPickerDelegate as MutableState<Boolean>).value = false
    }
}

/** Picks a category, resets its subcategory and closes the picker. */
@Suppress("UNCHECKED_CAST")
class CategoryOptionClick(
    private val opt: EntityOption,
    private val selectedCategoryDelegate: MutableState<*>,
    private val selectedSubcategoryDelegate: MutableState<*>,
    private val showAllCategoriesPickerDelegate: MutableState<*>,
) : () -> Unit {
    /**
     * Clearing the subcategory means no subcategory picked under the previous category stays
     * selected with the new one.
     */
    override fun invoke() {
        (selectedCategoryDelegate as MutableState<EntityOption?>).value = opt
        (selectedSubcategoryDelegate as MutableState<EntityOption?>).value = null
        (showAllCategoriesPickerDelegate as MutableState<Boolean>).value = false
    }
}

/** Picks a person and closes the picker. */
@Suppress("UNCHECKED_CAST")
class PersonOptionClick(
    private val opt: EntityOption,
    private val selectedPersonDelegate: MutableState<*>,
    private val showPersonPickerDelegate: MutableState<*>,
) : () -> Unit {
    /**
     * Only the person and the picker flag change; no other selection is touched.
     */
    override fun invoke() {
        (selectedPersonDelegate as MutableState<EntityOption?>).value = opt
        (showPersonPickerDelegate as MutableState<Boolean>).value = false
    }
}

/**
 * The edit-card sheet uses the same click classes under these names, so its category and person
 * taps behave exactly as in the forms.
 */
internal typealias EditCardSheetCategoryClick = CategoryOptionClick
internal typealias EditCardSheetPersonClick = PersonOptionClick

/** Picks a card and closes the card picker. */
internal class EditCardSheetCardClick(
    private val card: EntityOption,
    private val selectedCard: MutableState<EntityOption?>,
    private val showCardPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The states here are typed, so no casts are needed; only the card is set, and no account
     * selection is cleared.
     */
    override fun invoke() {
        selectedCard.value = card
        showCardPicker.value = false
    }
}

/**
 * Plain readers of the sheet's selection states, each returning the current value or null when
 * nothing is picked.
 */
internal fun editCardSheetSelectedCard(selectedCard: MutableState<EntityOption?>): EntityOption? = selectedCard.value
internal fun editCardSheetSelectedPerson(selectedPerson: MutableState<EntityOption?>): EntityOption? = selectedPerson.value
internal fun editCardSheetSelectedCategory(selectedCategory: MutableState<EntityOption?>): EntityOption? = selectedCategory.value

/** Row bodies in their compiled shape: content blocks invoked with the composer. */
class CardOptionContent(isSelected: Boolean, isCardMode: Boolean, opt: EntityOption) : Function2<Composer, Int, Unit> {
    /**
     * The badge is a credit card in card mode and a bank icon otherwise, matching what
     * CardOptionClick selects for the same mode.
     */
    private val body: @Composable () -> Unit = {
        OptionRowBody(opt.name, isSelected) { PlainBadge(if (isCardMode) Icons.Filled.CreditCard else Icons.Filled.AccountBalance) }
    }
    override fun invoke(composer: Composer, changed: Int) {
        (body as ComposableLambda).invoke(composer, changed)
    }
}

class CategoryOptionContent(isSelected: Boolean, opt: EntityOption, selectedModeDelegate: MutableState<*>) : Function2<Composer, Int, Unit> {
    private val body: @Composable () -> Unit = {
        OptionRowBody(opt.name, isSelected) { CategoryBadge(opt.name, selectedModeDelegate.value == "revenue", isSelected) }
    }
    override fun invoke(composer: Composer, changed: Int) {
        (body as ComposableLambda).invoke(composer, changed)
    }
}

/**
 * Same row as the other content classes, with a fixed person icon as the badge.
 */
class PersonOptionContent(isSelected: Boolean, opt: EntityOption) : Function2<Composer, Int, Unit> {
    private val body: @Composable () -> Unit = {
        OptionRowBody(opt.name, isSelected) { PlainBadge(Icons.Filled.Person) }
    }
    override fun invoke(composer: Composer, changed: Int) {
        (body as ComposableLambda).invoke(composer, changed)
    }
}

/**
 * The card rows in the edit sheet always show the credit-card badge, since that sheet offers no
 * account mode.
 */
@Composable
internal fun EditCardSheetCardContent(isSelected: Boolean, card: EntityOption) =
    OptionRowBody(card.name, isSelected) { PlainBadge(Icons.Filled.CreditCard) }

@Composable
internal fun EditCardSheetPersonContent(isSelected: Boolean, person: EntityOption) =
    OptionRowBody(person.name, isSelected) { PlainBadge(Icons.Filled.Person) }

/**
 * The revenue flag is the option's own type equalling "revenue", so each category keeps its colour
 * whatever mode the sheet is in.
 */
@Composable
internal fun EditCardSheetCategoryContent(isSelected: Boolean, category: EntityOption) =
    OptionRowBody(category.name, isSelected) { CategoryBadge(category.name, category.type == "revenue", isSelected) }
