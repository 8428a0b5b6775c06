package com.example.financeapp.ui.components

/** Size class of one window dimension: below 600 dp, below 840 dp (480 dp for heights), or larger. */
enum class WindowSizeTier { COMPACT, MEDIUM, EXPANDED }
