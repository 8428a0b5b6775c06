package com.example.financeapp.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/** Starts a background run of TransactionSyncWorker; one asked for during a run follows it. */
object SyncManager {
    const val WORK_NAME = "transaction_sync"

    fun syncNow(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<TransactionSyncWorker>().build()
        )
    }
}
