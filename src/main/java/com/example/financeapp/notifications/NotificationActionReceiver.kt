/*
 * Handles two bulk notification actions: mark all as read and delete all. Local notifications are
 * cleared at once. The server calls then run on an IO coroutine while goAsync keeps the broadcast
 * alive.
 */
package com.example.financeapp.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.NotificationActionRequest
import com.example.financeapp.network.TransactionApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one with no action, is ignored and nothing is cleared.
        intent ?: return
        val action = intent.action ?: return

        NotificationHelper.clearAllNotifications(context)
        // The finally block below always calls finish on this, whatever the coroutine does.
        val pendingResult = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                SessionManager.init(context)
                // If the lookup throws, userId is null and requests still go out with a null
                // user_id.
                val userId = try {
                    SessionManager.getInstance().getUserId()
                } catch (e: Exception) {
                    null
                }

                val api = NetworkModule.retrofit.create(TransactionApi::class.java)

                if (action == ACTION_MARK_ALL_READ) {
                    api.executeNotificationAction(
                        NotificationActionRequest(action = "mark_all_read", user_id = userId)
                    )
                } else if (action == ACTION_DELETE_ALL) {
                    // If success is false, nothing is marked or deleted. Items are marked deleted
                    // locally before any server call, and a failed delete does not stop the rest.
                    val response = api.getNotifications(userId)
                    if (response.success) {
                        NotificationHelper.markAllDeletedLocally(context, response.notifications)
                        response.notifications.forEach { item ->
                            try {
                                api.executeNotificationAction(
                                    NotificationActionRequest(
                                        action = "delete",
                                        notification_id = item.id,
                                        user_id = userId
                                    )
                                )
                            } catch (e: Exception) {
                                // Skip this notification and continue with the rest
                            }
                        }
                    }
                }

                // Runs after either branch and for an unknown action, but is skipped if an earlier
                // step throws.
                NotificationHelper.notifyStateChanged()
            } catch (e: Exception) {
                // Ignore
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        const val ACTION_MARK_ALL_READ = "com.example.financeapp.ACTION_MARK_ALL_READ"
        const val ACTION_DELETE_ALL = "com.example.financeapp.ACTION_DELETE_ALL"
    }
}
