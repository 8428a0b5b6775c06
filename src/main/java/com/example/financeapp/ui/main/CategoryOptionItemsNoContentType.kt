/*
 * Returns null for every argument, whatever its value or type.
 */
package com.example.financeapp.ui.main

object CategoryOptionItemsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
