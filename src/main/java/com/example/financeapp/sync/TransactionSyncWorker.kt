/*
 * Drains a local queue of pending transactions to the server in the background, after first trying
 * to refresh the user's notifications. Each queued record is marked as syncing, its stored JSON
 * fields are rebuilt as multipart text parts, and an image file is attached if one exists. A
 * successful upload removes both the local file and the record. A server rejection or an
 * unexpected error marks the record failed. A network error raises its retry count and makes the
 * whole run ask WorkManager to retry.
 */
package com.example.financeapp.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.example.financeapp.data.SessionManager
import com.example.financeapp.data.local.OfflineDatabaseHelper
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.notifications.NotificationHelper
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class TransactionSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val gson = Gson()
    private val api = NetworkModule.retrofit.create(TransactionApi::class.java)

    override suspend fun doWork(): ListenableWorker.Result {
        // Runs before the queue and swallows its own errors, so a notification failure never keeps
        // queued transactions from being sent.
        syncNotificationsSafely()

        // If getInstance throws, the helper is initialized from the application context and that
        // instance is used.
        val db = try {
            OfflineDatabaseHelper.getInstance()
        } catch (_: Exception) {
            OfflineDatabaseHelper.init(applicationContext)
        }

        val pending = db.getPendingTransactions()
        // An empty queue ends the run as a success without any upload call.
        if (pending.isEmpty()) return Result.success()

        // A single network failure is enough to make the whole run retry, while records that
        // succeeded or failed keep their results.
        var shouldRetry = false

        for (record in pending) {
            try {
                db.updatePendingTransactionStatus(record.id, "syncing")

                val type = object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type
                // A JSON body that parses to null becomes an empty map, so the upload is sent with
                // no form fields.
                val params: Map<String, String> = gson.fromJson(record.paramsJson, type) ?: emptyMap()
                val partMap = params.mapValues { (_, value) ->
                    value.toRequestBody("text/plain".toMediaTypeOrNull())
                }

                // The attachment is only built when the path is non-blank and points to an
                // existing regular file; otherwise null is passed and no file part is sent.
                val attachmentPart = record.attachmentPath
                    ?.takeIf { it.isNotBlank() }
                    ?.let { File(it) }
                    ?.takeIf { it.exists() && it.isFile }
                    ?.let { file ->
                        file.asRequestBody("image/*".toMediaTypeOrNull())
                            .let { body -> MultipartBody.Part.createFormData("attachment", file.name, body) }
                    }

                val response = api.addTransaction(partMap, attachmentPart)

                if (response.success) {
                    // Failing to remove the local attachment must not stop the record from being cleared
                    try {
                        record.attachmentPath
                            ?.takeIf { it.isNotBlank() }
                            ?.let { File(it) }
                            ?.takeIf { it.exists() }
                            ?.delete()
                    } catch (_: Exception) {
                    }

                    db.deletePendingTransaction(record.id)
                } else {
                    db.updatePendingTransactionStatus(
                        record.id,
                        "failed",
                        response.message ?: "Falha na validação"
                    )
                }
            } catch (e: IOException) {
                // This clause must stay before the generic Exception clause, or network errors
                // would be marked failed instead of counted for retry.
                db.incrementRetryCount(record.id, e.message ?: "Falha de rede")
                shouldRetry = true
            } catch (e: CancellationException) {
                // A stopped run leaves the record "syncing", which the next run sends again.
                throw e
            } catch (e: Exception) {
                db.updatePendingTransactionStatus(
                    record.id,
                    "failed",
                    e.message ?: "Erro desconhecido"
                )
            }
        }

        return if (shouldRetry) Result.retry() else Result.success()
    }

    private suspend fun syncNotificationsSafely() {
        try {
            val session = SessionManager.getInstance()
            // A logged-out session skips the notification request entirely.
            if (!session.isLoggedIn()) return

            val response = api.getNotifications(session.getUserId())
            if (response.success) {
                NotificationHelper.showNotifications(applicationContext, response.notifications, response.unread_count)
            }
        } catch (_: Exception) {
            // A sincronização em background nunca deve bloquear a finalização da fila.
        }
    }
}
