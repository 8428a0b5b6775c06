package com.example.financeapp.ui.components

/**
 * Navigation chrome style for the top-level app scaffold.
 *
 *  - BOTTOM_BAR — tabs at the bottom of the screen.
 *  - NAVIGATION_RAIL — tabs as a slim rail of icons along the left edge.
 *  - PERMANENT_DRAWER — a full sidebar drawer pinned along the left edge alongside content.
 */
enum class AdaptiveNavType { BOTTOM_BAR, NAVIGATION_RAIL, PERMANENT_DRAWER }
