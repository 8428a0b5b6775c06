/*
 * Maps any argument to null and keeps no state.
 */
package com.example.financeapp.ui.main

object TagExtractNoContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(it: Any?): Nothing? = null
}
