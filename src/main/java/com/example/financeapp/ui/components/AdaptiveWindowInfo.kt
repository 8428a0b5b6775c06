package com.example.financeapp.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Resolved adaptive layout policy for the current window + device profile.
 *
 * Downstream composables read these fields (e.g. `info.maxContentWidth`) instead of
 * branching on raw dp constants.
 */
data class AdaptiveWindowInfo(
    /** Window width in dp (current configuration). */
    val widthDp: Int,
    /** Window height in dp (current configuration). */
    val heightDp: Int,
    /** Compact / Medium / Expanded classification of [widthDp]. */
    val widthTier: WindowSizeTier,
    /** Compact / Medium / Expanded classification of [heightDp]. */
    val heightTier: WindowSizeTier,
    /** True when running in television mode. */
    val isTelevision: Boolean,
    /** True when the device is a tablet or larger. */
    val isTabletOrLarger: Boolean,
    /** True when the window width is in the expanded range. */
    val isExpanded: Boolean,
    /**
     * True when this layout can host two-column content (e.g. analytics charts side-by-side).
     */
    val canUseTwoColumnCharts: Boolean,
    /** Recommended top-level navigation chrome for this window. */
    val navType: AdaptiveNavType,
    /** Recommended content column max-width. */
    val maxContentWidth: Dp,
    /** Symmetric horizontal padding applied around [maxContentWidth] when it's constrained. */
    val horizontalPadding: Dp
)
