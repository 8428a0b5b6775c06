package com.example.financeapp.ui.main

import com.example.financeapp.network.TagExtractItem

/**
 * Turns a list index into the content type that the given function returns for the item at that
 * position.
 */
class TagExtractContentTypeAt(
  private val contentType: (TagExtractItem) -> Any?,
  private val items: List<TagExtractItem>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
