/*
 * Draws one row of a lazy option list as the per-index item content. Unless the change bits show
 * scope and index unchanged, it compares the option's id with the one held in
 * selectedCategoryDelegate. It then draws a full-width Surface with 12 dp corners, tinted for
 * selection, and attaches a remembered CategoryOptionClick holding the category, subcategory and
 * picker state holders. selectedModeDelegate goes only to CategoryOptionContent, which draws the
 * row body.
 */
package com.example.financeapp.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.financeapp.network.EntityOption
import com.example.financeapp.theme.stitchPrimaryContainer
import com.example.financeapp.theme.stitchSurfaceContainerLow

/**
 * items must cover every requested index. The state holders are passed on unchanged to
 * CategoryOptionClick and CategoryOptionContent.
 */
@OptIn(InternalComposeApi::class)
class CategoryOptionItemsContent(
    private val items: List<EntityOption>,
    private val selectedCategoryDelegate: MutableState<*>,
    private val selectedSubcategoryDelegate: MutableState<*>,
    private val showAllCategoriesPickerDelegate: MutableState<*>,
    private val selectedModeDelegate: MutableState<*>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark scope and index as changed when the caller did not already know their state
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: caller bits 0x80 with unchanged scope (2) and index (16) give 0x92, which masks
        // to 146, so the body is skipped. A changed scope sets 4 instead of 2, which masks to
        // 0x90, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The option is read only on the executing path, and an index past the end throws
            // IndexOutOfBoundsException.
            val opt = items[index]
            composer.startReplaceGroup(1438881788)
            sourceInformation(
                composer,
                "CN(cat)*1860@117270L257,1865@117562L2354,1854@116819L3097:AddTransactionScreen.kt#l7jb7n"
            )
            // A null selection matches only an option with a null id. A stored value that is not
            // an EntityOption throws ClassCastException.
            val isSelected =
                opt.id == (selectedCategoryDelegate.value as EntityOption?)?.id
            val rowShape = RoundedCornerShape(12.dp)
            val rowBg =
                if (isSelected) stitchPrimaryContainer.copy((0.12f))
                else stitchSurfaceContainerLow
            val rowMod =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
            sourceInformationMarkerStart(composer, 1708997599, "CC(remember):AddTransactionScreen.kt#9igjgp")
            // Only opt keys the handler, so the state holders in the stored CategoryOptionClick
            // stay the ones it was built with until opt changes.
            val invalid = composer.changed(opt)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val value =
                    CategoryOptionClick(
                        opt,
                        selectedCategoryDelegate,
                        selectedSubcategoryDelegate,
                        showAllCategoriesPickerDelegate,
                    )
                composer.updateRememberedValue(value)
                remembered = value
            }
            // The cast fails if the slot holds anything but the stored handler.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The lambda holder at this position is refreshed with the new CategoryOptionContent,
            // so isSelected and selectedModeDelegate stay current in the body.
            // The Surface runs through optionSurface, called in its compiled shape with this composer.
            (optionSurface as ComposableLambda).invoke(
                -989475591,
                rowMod.clickable(onClick = onClick),
                rowShape,
                rowBg,
                CategoryOptionContent(isSelected, opt, selectedModeDelegate),
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing is emitted on a skipped pass, and the earlier output stays.
            composer.skipToGroupEnd()
        }
    }
}
