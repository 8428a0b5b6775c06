/*
 * Maps every argument to null, whatever its value or type.
 */
package com.example.financeapp.ui.main

object PersonOptionItemsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
