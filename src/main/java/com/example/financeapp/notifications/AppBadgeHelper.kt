/*
 * Broadcasts the count with the app's package and launcher activity class, for launchers that
 * listen for that action; removeCount sends zero. Any exception is swallowed, so a badge update
 * never fails its caller.
 */
package com.example.financeapp.notifications

import android.content.Context
import android.content.Intent

/**
 * Launcher badge count: launchers that read the BADGE_COUNT_UPDATE broadcast show it; others use
 * the notification's number.
 */
object AppBadgeHelper {
    private const val ACTION_BADGE = "android.intent.action.BADGE_COUNT_UPDATE"

    fun applyCount(context: Context, count: Int) {
        try {
            // Null when the package has no launch intent, which leaves the class-name extra null.
            val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component
            context.sendBroadcast(Intent(ACTION_BADGE).apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", launcher?.className)
            })
        } catch (_: Exception) {}
    }

    fun removeCount(context: Context) = applyCount(context, 0)
}
