/*
 * Draws one row of a lazy option list and serves as the per-index item content. Unless the change
 * bits show scope and index unchanged, it reads the option at the index and marks it selected when
 * its id equals selectedId. It then shows a full-width rounded Surface tinted for selection. Taps
 * go to a remembered CardOptionClick, and CardOptionContent draws the row body.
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
class CardOptionItemsContent(
    private val items: List<EntityOption>,
    private val selectedId: String?,
    private val isCardMode: Boolean,
    private val selectedCardDelegate: MutableState<*>,
    private val selectedAccountDelegate: MutableState<*>,
    private val showAccountOrCardPickerDelegate: MutableState<*>,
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
        // The body is skipped only when (dirty and 0x93) is 146 (0x92), which needs bit 2
        // (unchanged scope), bit 16 (unchanged index) and the caller's 0x80 bit set, with bit 1
        // clear. Example: caller bits 0x80 plus 2 and 16 give 0x92, so the body is skipped. A new
        // index gives 0xA2, which masks to 0x82, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The option is read only after the skip check, and an index outside items throws
            // IndexOutOfBoundsException.
            val opt = items[index]
            composer.startReplaceGroup(-2114783403)
            sourceInformation(
                composer,
                "CN(item)*1542@98612L419,1550@99066L5240,1536@98161L6145:AddTransactionScreen.kt#l7jb7n"
            )
            // A null selectedId matches no option with a non-null id.
            val isSelected = opt.id == selectedId
            val rowShape = RoundedCornerShape(14.dp)
            val rowBg = if (isSelected) stitchPrimaryContainer.copy(alpha = 0.12f) else stitchSurfaceContainerLow
            // Clipping before clickable keeps the press indication inside the same 14 dp corners
            // as the Surface shape.
            val rowMod =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
            sourceInformationMarkerStart(composer, 1594360073, "CC(remember):AddTransactionScreen.kt#9igjgp")
            // This uses or, not ||, so both changed calls always run and store their slots; a
            // short circuit would leave opt's slot unrecorded.
            val invalid =
                (composer.changed(isCardMode)) or (composer.changed(opt))
            var remembered = composer.rememberedValue()
            // The handler is rebuilt on the first pass or when isCardMode or opt changed.
            // selectedId is not passed in, so a selection change on its own keeps the old handler.
            if (invalid || remembered === Composer.Empty) {
                val value =
                    CardOptionClick(
                        isCardMode,
                        opt,
                        selectedCardDelegate,
                        selectedAccountDelegate,
                        showAccountOrCardPickerDelegate,
                    )
                composer.updateRememberedValue(value)
                remembered = value
            }
            // The cast fails if this slot holds anything but the stored handler.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The lambda holder at this position is updated with the new CardOptionContent, so the
            // body sees the current isSelected and opt.
            // The Surface runs through optionSurface, called in its compiled shape with this composer.
            (optionSurface as ComposableLambda).invoke(
                -2055594175,
                rowMod.clickable(onClick = onClick),
                rowShape,
                rowBg,
                CardOptionContent(isSelected, isCardMode, opt),
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing is emitted on a skipped pass, and the group's earlier output stays.
            composer.skipToGroupEnd()
        }
    }
}
