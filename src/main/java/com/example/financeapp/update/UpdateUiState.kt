package com.example.financeapp.update

import java.io.File

/**
 * Estados posibles de la UI del flujo de actualización.
 */
sealed class UpdateUiState {
    /** Estado inicial/idle sin actividad. */
    object Idle : UpdateUiState()

    /** Verificación de versión en curso. */
    data class Checking(val manual: Boolean) : UpdateUiState()

    /** La app ya está en la última versión disponible. */
    data class UpToDate(
        val versionName: String,
        val versionCode: Int,
        val certSha256: String
    ) : UpdateUiState()

    /** Se detectó una versión superior del APK. */
    data class UpdateAvailable(val info: AppUpdateInfo) : UpdateUiState()

    /** Descarga del APK en progreso. */
    data class Downloading(
        val info: AppUpdateInfo,
        val progressPercent: Int,
        val downloadedMb: String,
        val totalMb: String
    ) : UpdateUiState()

    /** APK descargado y listo para instalar. */
    data class ReadyToInstall(
        val info: AppUpdateInfo,
        val apkFile: File
    ) : UpdateUiState()

    /** Falta permiso de Android para instalar APKs; conserva la actualización y el APK descargado. */
    data class PermissionRequired(
        val info: AppUpdateInfo,
        val apkFile: File
    ) : UpdateUiState()

    /** Error con mensaje y, opcionalmente, la actualización afectada. */
    data class Error(
        val message: String,
        val info: AppUpdateInfo? = null
    ) : UpdateUiState()
}
