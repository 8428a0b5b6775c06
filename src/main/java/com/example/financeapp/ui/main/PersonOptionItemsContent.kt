/*
 * Draws one row of a lazy option list as the per-index item content. Unless the change bits show
 * scope and index unchanged, it marks the option selected when its id matches the option held in
 * selectedPersonDelegate. It then draws a full-width Surface with 12 dp corners, tinted for
 * selection, and wires taps to a remembered PersonOptionClick. PersonOptionContent draws the row
 * body.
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

@OptIn(InternalComposeApi::class)
class PersonOptionItemsContent(
    private val items: List<EntityOption>,
    private val selectedPersonDelegate: MutableState<*>,
    private val showPersonPickerDelegate: MutableState<*>,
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
        // The body runs unless (dirty and 0x93) equals 146. For example, unchanged scope (2) and
        // index (16) with the caller's 0x80 bit set and bit 1 clear give exactly 146, so the body
        // is skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // items[index] throws IndexOutOfBoundsException when the list asks for an index past
            // its end.
            val opt = items[index]
            composer.startReplaceGroup(289041069)
            sourceInformation(
                composer,
                "CN(person)*1740@110402L180,1744@110617L2062,1734@109951L2728:AddTransactionScreen.kt#l7jb7n"
            )
            // Reading the state here ties this item to it during composition. A null selection
            // leaves the right side null, and a stored value that is not an EntityOption throws
            // ClassCastException.
            val isSelected = opt.id == (
                selectedPersonDelegate.value as EntityOption?
            )?.id
            val chipShape =
                RoundedCornerShape(12.dp)
            val chipBg =
                if (isSelected) stitchPrimaryContainer.copy((0.12f))
                else stitchSurfaceContainerLow
            // The clip comes before clickable, so the press indication stays within the same 12 dp
            // corners that chipShape uses.
            val chipMod =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
            sourceInformationMarkerStart(composer, 702074961, "CC(remember):AddTransactionScreen.kt#9igjgp")
            // Only opt keys the handler, so the state holders captured in PersonOptionClick stay
            // the ones it was built with until opt changes or the slot is empty.
            val invalid = composer.changed(opt)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val value =
                    PersonOptionClick(
                        opt,
                        selectedPersonDelegate,
                        showPersonPickerDelegate,
                    )
                composer.updateRememberedValue(value)
                remembered = value
            }
            // The cast fails if the slot holds anything but the stored handler.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // isSelected is recomputed on every executing pass and reaches PersonOptionContent
            // through the updated lambda holder.
            // The Surface runs through optionSurface, called in its compiled shape with this composer.
            (optionSurface as ComposableLambda).invoke(
                50816248,
                chipMod.clickable(onClick = onClick),
                chipShape,
                chipBg,
                PersonOptionContent(isSelected, opt),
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
