/*
 * A content-type selector that always returns null, whatever item it receives.
 */
package com.example.financeapp.ui.main

object NotificationItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
