/*
 * The app's colour palette (the stitch* values the screens read) and the MaterialTheme built on it.
 */
package com.example.financeapp.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Screens import these values directly as well as reading some through the scheme below.
 * stitchSurfaceContainerLow, stitchOnTertiaryFixed, stitchOnErrorContainer and stitchGreen are not
 * passed to lightColorScheme, so they reach the UI only through such imports.
 */
val stitchPrimary = Color(0xFF00327D)
val stitchPrimaryContainer = Color(0xFF0047AB)
val stitchOnPrimaryContainer = Color(0xFFFFFFFF)
val stitchSurfaceContainerLowest = Color(0xFFFFFFFF)
val stitchSurfaceContainerLow = Color(0xFFF3F4F8)
val stitchOnSurface = Color(0xFF191C1E)
val stitchOnSurfaceVariant = Color(0xFF434654)
val stitchOutline = Color(0xFF737685)
val stitchOutlineVariant = Color(0xFFC3C6D6)
val stitchTertiary = Color(0xFF005D3B)
val stitchOnTertiaryFixed = Color(0xFF002113)
val stitchError = Color(0xFFBA1A1A)
val stitchOnErrorContainer = Color(0xFF93000A)
val stitchGreen = Color(0xFF16A34A)

/**
 * Only a light scheme is built, with no dark or dynamic variant, so the colours stay the same
 * whatever the system theme. Every role not set here keeps lightColorScheme's default.
 */
@Composable
fun FinanceAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = stitchPrimary,
            primaryContainer = stitchPrimaryContainer,
            onPrimaryContainer = stitchOnPrimaryContainer,
            surface = stitchSurfaceContainerLowest,
            onSurface = stitchOnSurface,
            onSurfaceVariant = stitchOnSurfaceVariant,
            outline = stitchOutline,
            outlineVariant = stitchOutlineVariant,
            tertiary = stitchTertiary,
            error = stitchError,
        ),
        content = content
    )
}
