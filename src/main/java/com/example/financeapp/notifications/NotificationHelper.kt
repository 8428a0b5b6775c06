/*
 * Posts one summary status-bar notification for unread finance alerts and keeps a per-day local
 * record of alerts the user deleted, so those alerts stay hidden until the date changes.
 * showNotifications first runs the incoming items through filterDeletedToday and derives a count
 * from what is left. It then creates the channel, builds the tap and action PendingIntents, posts
 * under one fixed id and passes the count to AppBadgeHelper. clearAllNotifications cancels that
 * same id and removes the badge. stateChangeTrigger emits a fresh timestamp on each
 * notifyStateChanged call so collectors can reload.
 */
package com.example.financeapp.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.financeapp.MainActivity
import com.example.financeapp.R
import com.example.financeapp.network.NotificationItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NotificationHelper {

    /**
     * Public because the builder and the channel must use the same id, or the notification lands
     * on a channel that was never created.
     */
    const val CHANNEL_ID = "ahorro_system_notifications"
    private const val CHANNEL_NAME = "Notificações Ahorro"
    private const val CHANNEL_DESCRIPTION = "Alertas de pendências, vencimentos e lembretes financeiros"
    /**
     * Serves both as the notify id and as the request code of the tap PendingIntent, so each post
     * replaces the previous notification instead of stacking a new one.
     */
    const val NOTIFICATION_ID = 2026

    const val EXTRA_OPEN_NOTIFICATIONS = "extra_open_notifications"

    private const val PREFS_DELETED = "ahorro_deleted_notifications_prefs"
    private const val KEY_DELETED_DATE = "deleted_date"
    private const val KEY_DELETED_SIGNATURES = "deleted_signatures"

    /**
     * A StateFlow drops a value equal to the current one, so two notifyStateChanged calls in the
     * same millisecond produce only one emission.
     */
    private val _stateChangeTrigger = MutableStateFlow(0L)
    val stateChangeTrigger: StateFlow<Long> = _stateChangeTrigger.asStateFlow()

    fun notifyStateChanged() {
        _stateChangeTrigger.value = System.currentTimeMillis()
    }

    /**
     * Uses the device's default time zone, so the deleted record resets at local midnight.
     * Locale.US keeps the digits ASCII, so stored and fresh keys compare equal.
     */
    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // Identifies a notification by its content, so re-created copies with new ids are still hidden
    private fun signatureFor(item: NotificationItem): String =
        "${item.title.trim()}|${item.message.trim()}"

    // Deleted markers only live for the current day; a new day starts with an empty set
    fun markDeletedLocally(context: Context, item: NotificationItem) {
        try {
            val prefs = context.getSharedPreferences(PREFS_DELETED, Context.MODE_PRIVATE)
            val today = todayKey()
            val existingDate = prefs.getString(KEY_DELETED_DATE, null)
            val set = if (existingDate == today) {
                // The set from getStringSet must not be changed in place, so a mutable copy is
                // made before adding to it.
                prefs.getStringSet(KEY_DELETED_SIGNATURES, emptySet())?.toMutableSet() ?: mutableSetOf()
            } else {
                // When the stored key is from any earlier day, the old markers are thrown away and
                // only this item is saved.
                mutableSetOf()
            }
            // Both the id and the signature are stored. The alert is hidden if either one matches.
            set.add(item.id)
            set.add(signatureFor(item))
            prefs.edit()
                .putString(KEY_DELETED_DATE, today)
                .putStringSet(KEY_DELETED_SIGNATURES, set)
                .apply()
        } catch (_: Exception) {}
    }

    fun markAllDeletedLocally(context: Context, items: List<NotificationItem>) {
        // Each call reloads the preferences, and apply updates the in-memory copy at once, so each
        // item's markers are kept alongside the earlier ones.
        items.forEach { markDeletedLocally(context, it) }
    }

    fun filterDeletedToday(context: Context, items: List<NotificationItem>): List<NotificationItem> {
        try {
            val prefs = context.getSharedPreferences(PREFS_DELETED, Context.MODE_PRIVATE)
            val today = todayKey()
            // With no record for today, the list is returned as is.
            if (prefs.getString(KEY_DELETED_DATE, null) != today) return items
            val set = prefs.getStringSet(KEY_DELETED_SIGNATURES, emptySet()) ?: emptySet()
            if (set.isEmpty()) return items
            return items.filter { item ->
                !set.contains(item.id) && !set.contains(signatureFor(item))
            }
        } catch (_: Exception) {
            return items
        }
    }

    fun initNotificationChannel(context: Context) {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // with this id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = CHANNEL_DESCRIPTION
                setShowBadge(true)
                enableVibration(true)
                enableLights(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    fun showNotifications(context: Context, notifications: List<NotificationItem>, unreadCount: Int) {
        val filteredNotifications = filterDeletedToday(context, notifications)
        val unreadItems = filteredNotifications.filter { !it.is_read }

        // Example: suppose 5 items arrive with an unreadCount of 7. If one item is hidden locally
        // and 3 of the remaining 4 are unread, the count is 3. If nothing is hidden, the count is
        // 7, and it falls back to the local unread count only when unreadCount is 0 or below.
        val finalCount = if (filteredNotifications.size != notifications.size) {
            unreadItems.size
        } else {
            if (unreadCount > 0) unreadCount else unreadItems.size
        }

        // A count of 0 or less removes any posted notification and the badge instead of posting an
        // empty one.
        if (finalCount <= 0) {
            clearAllNotifications(context)
            return
        }

        initNotificationChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_OPEN_NOTIFICATIONS, true)
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE stops receivers from altering the intent.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val markReadIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_MARK_ALL_READ
        }
        // The request codes here differ from the one used by the tap intent.
        val markReadPending = PendingIntent.getBroadcast(
            context,
            2027,
            markReadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val deleteAllIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_DELETE_ALL
        }
        val deleteAllPending = PendingIntent.getBroadcast(
            context,
            2028,
            deleteAllIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0F172A.toInt())
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setNumber(finalCount)
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(0, if (finalCount == 1) "Marcar como lida" else "Marcar lidas", markReadPending)
            .addAction(0, if (finalCount == 1) "Excluir" else "Excluir todas", deleteAllPending)

        // If the count is 1 but no local item is unread, which happens when the server count is 1,
        // the inbox layout below is used with its default text.
        if (finalCount == 1 && unreadItems.isNotEmpty()) {
            val latest = unreadItems.first()
            val title = latest.title.ifBlank { "Notificação Ahorro" }
            val message = latest.message

            builder.setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        } else {
            val title = "Ahorro ($finalCount notificações)"
            // When no local item is unread, the text falls back to a sentence built from the
            // count.
            val shortText = unreadItems.firstOrNull()?.message ?: "Você possui $finalCount notificações não lidas."

            builder.setContentTitle(title)
                .setContentText(shortText)

            val inboxStyle = NotificationCompat.InboxStyle()
                .setBigContentTitle("Ahorro ($finalCount novas)")
                .setSummaryText("$finalCount não lidas")

            // The expanded inbox shows at most five lines, even when the count is higher.
            unreadItems.take(5).forEach { item ->
                inboxStyle.addLine("${item.title}: ${item.message}")
            }
            builder.setStyle(inboxStyle)
        }

        val notification = builder.build()

        // Some vendor ROMs expose an extraNotification object that carries the launcher badge count
        try {
            // On devices without this field or method, the lookup throws and the catch below
            // ignores it, so posting continues normally.
            val extraNotificationField = notification.javaClass.getDeclaredField("extraNotification")
            val extraNotification = extraNotificationField.get(notification)
            val setMessageCountMethod = extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType)
            setMessageCountMethod.invoke(extraNotification, finalCount)
        } catch (_: Exception) {}

        try {
            // Any error while posting is swallowed, so the badge update below still runs.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: Exception) {}

        // The badge gets the same count as the notification, even if posting failed.
        AppBadgeHelper.applyCount(context, finalCount)
    }

    fun clearAllNotifications(context: Context) {
        try {
            // The fixed id is enough to cancel, because only one notification is ever posted.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (_: Exception) {}
        AppBadgeHelper.removeCount(context)
    }
}
