package com.example.financeapp.ui.main

import com.example.financeapp.network.TagExtractItem

/**
 * Turns a list index into the key that the given function yields for the item at that position.
 */
class TagExtractKeyAt(private val key: (TagExtractItem) -> Any, private val items: List<TagExtractItem>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
