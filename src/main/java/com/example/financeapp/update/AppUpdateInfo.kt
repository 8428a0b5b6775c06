package com.example.financeapp.update

/**
 * Modelo que representa la información de una actualización de la app.
 */
data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkFilename: String,
    val downloadUrl: String,
    val fallbackUrl: String,
    val sizeMb: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String,
    val mandatory: Boolean = false
)
