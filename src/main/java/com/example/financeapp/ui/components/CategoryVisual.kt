package com.example.financeapp.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon of a category with its badge background and icon tint. */
data class CategoryVisual(val icon: ImageVector, val bgColor: Color, val iconColor: Color)
