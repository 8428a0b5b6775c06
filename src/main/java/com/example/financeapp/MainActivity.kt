/*
 * The app's start: sets up the session, the offline queue and the notification channel, hosts
 * MainNavigation in the app theme with the update dialog over it, and checks for an update once
 * per run.
 */
package com.example.financeapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.financeapp.data.SessionManager
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.notifications.NotificationHelper
import com.example.financeapp.theme.FinanceAppTheme
import com.example.financeapp.update.AppUpdateManager
import com.example.financeapp.update.UpdateDialog

class MainActivity : ComponentActivity() {

    /** True while a tap on the system notification waits for MainScreen to open the panel. */
    private var openNotificationsTrigger by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager.init(this)
        OfflineDatabaseHelper.init(this)
        NotificationHelper.initNotificationChannel(this)
        openNotificationsTrigger = opensNotifications(intent)

        setContent {
            FinanceAppTheme {
                MainNavigation(
                    openNotificationsTrigger = openNotificationsTrigger,
                    onNotificationsOpened = { openNotificationsTrigger = false }
                )
                UpdateDialog()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        AppUpdateManager.checkForUpdate(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (opensNotifications(intent)) openNotificationsTrigger = true
    }

    override fun onResume() {
        super.onResume()
        AppUpdateManager.resumePendingInstallIfPermitted(this)
    }

    private fun opensNotifications(intent: Intent?): Boolean =
        intent?.getBooleanExtra(NotificationHelper.EXTRA_OPEN_NOTIFICATIONS, false) == true
}
