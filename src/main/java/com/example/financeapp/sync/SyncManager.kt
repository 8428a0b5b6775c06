package com.example.financeapp.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/** Starts one background run of TransactionSyncWorker; a new request replaces one still waiting. */
object SyncManager {
    const val WORK_NAME = "transaction_sync"

    fun syncNow(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<TransactionSyncWorker>().build()
        )
    }
}
