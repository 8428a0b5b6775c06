package com.example.financeapp.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

/**
 * The policy for a window of widthDp x heightDp: width tiers split at 600 and 840 dp, height tiers
 * at 480 and 900 dp; a compact width gets the bottom bar, a medium one the rail, an expanded one
 * the permanent drawer.
 */
fun adaptiveWindowInfo(widthDp: Int, heightDp: Int, isTelevision: Boolean = false): AdaptiveWindowInfo {
    val widthTier = when {
        widthDp < 600 -> WindowSizeTier.COMPACT
        widthDp < 840 -> WindowSizeTier.MEDIUM
        else -> WindowSizeTier.EXPANDED
    }
    val heightTier = when {
        heightDp < 480 -> WindowSizeTier.COMPACT
        heightDp < 900 -> WindowSizeTier.MEDIUM
        else -> WindowSizeTier.EXPANDED
    }
    return AdaptiveWindowInfo(
        widthDp = widthDp,
        heightDp = heightDp,
        widthTier = widthTier,
        heightTier = heightTier,
        isTelevision = isTelevision,
        isTabletOrLarger = minOf(widthDp, heightDp) >= 600,
        isExpanded = widthTier == WindowSizeTier.EXPANDED,
        canUseTwoColumnCharts = widthTier != WindowSizeTier.COMPACT,
        navType = when (widthTier) {
            WindowSizeTier.COMPACT -> AdaptiveNavType.BOTTOM_BAR
            WindowSizeTier.MEDIUM -> AdaptiveNavType.NAVIGATION_RAIL
            WindowSizeTier.EXPANDED -> AdaptiveNavType.PERMANENT_DRAWER
        },
        maxContentWidth = when (widthTier) {
            WindowSizeTier.COMPACT -> 600.dp
            WindowSizeTier.MEDIUM -> 720.dp
            WindowSizeTier.EXPANDED -> 960.dp
        },
        horizontalPadding = if (widthTier == WindowSizeTier.COMPACT) 16.dp else 24.dp
    )
}
