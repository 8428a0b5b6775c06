package com.example.financeapp.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.financeapp.network.TagExtractItem

/**
 * Looks up the entry at index in the list given at construction and renders it with
 * TagBreakdownCard; an index past the end throws IndexOutOfBoundsException.
 */
class TagExtractItemContent(private val items: List<TagExtractItem>) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    TagBreakdownCard(items[index])
  }
}
