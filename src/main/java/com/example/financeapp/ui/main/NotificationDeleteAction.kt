/*
 * Bundles a delete callback with one notification so that invoking it with no arguments calls
 * onDelete on that item.
 */
package com.example.financeapp.ui.main

import com.example.financeapp.network.NotificationItem

internal class NotificationDeleteAction(
    private val onDelete: (NotificationItem) -> Unit,
    private val item: NotificationItem,
) : () -> Unit {
    override fun invoke() = onDelete(item)
}
