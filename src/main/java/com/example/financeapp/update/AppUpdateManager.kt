/*
 * Checks a server for a newer build, downloads the APK into the cache, checks it and hands it to
 * the system installer, publishing every step through one StateFlow of UpdateUiState.
 * checkForUpdate queries a JSON endpoint first, then an alternative page whose JSON or HTML is
 * turned into the same fields, and emits UpdateAvailable when the server code beats the local one.
 * startDownloadAndInstall streams the APK with throttled progress, verifies its SHA-256 when a
 * hash is given, stores the file and info in the pending fields and calls
 * triggerInstallOrRequestPermission on the main thread. When install permission is missing,
 * PermissionRequired is emitted, and resumePendingInstallIfPermitted later reuses the pending
 * fields to launch the installer.
 */
package com.example.financeapp.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.financeapp.network.NetworkModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import org.json.JSONObject

/**
 * Being an object, its session flag, pending file and UI state live for the whole process and are
 * shared by every caller.
 */
object AppUpdateManager {

    // Controle local para rodar a checagem automática silenciosa apenas 1 vez por sessão de execução
    private var hasAutoCheckedSession = false

    // Escopo de corrotinas em IO para rodar a rede e download pesado em background
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Estado compartilhado da UI de atualizações
    private val _uiState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    /**
     * Collectors observe this read-only view, and only this object writes to it. Each assignment
     * replaces the previous state, so a slow collector may skip intermediate Downloading values.
     */
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    // Armazena o APK e as informações após o download para retomar a instalação depois da permissão
    private var pendingApkFile: File? = null
    /**
     * Both pending fields are set together, only after a download that passed verification, and
     * nothing here clears them. resumePendingInstallIfPermitted also requires the state to be
     * PermissionRequired before it uses them.
     */
    private var pendingUpdateInfo: AppUpdateInfo? = null

    /**
     * Extrai o hash SHA-256 do certificado de assinatura do aplicativo instalado.
     */
    fun getSigningCertificateSha256(context: Context): String {
        // Any failure from the package manager or the digest falls through the empty catch to the
        // fixed fingerprint at the end, so the method always returns a string.
        try {
            val packageManager = context.packageManager
            // From API 28 the signing info replaces the deprecated signatures array, while older
            // devices still read GET_SIGNATURES.
            val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo
                val signatures = if (signingInfo != null) {
                    // With several signers the current APK signers are used, and with one signer
                    // the rotation history is used. Only the first entry of either array is
                    // hashed.
                    if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }
                } else null
                signatures?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val signatures = packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                ).signatures
                signatures?.firstOrNull()?.toByteArray()
            }

            if (bytes != null) {
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                // Each digest byte becomes two uppercase hex digits joined by colons, so bytes
                // 0xA1, 0x0E give "A1:0E" and a 32-byte digest yields 95 characters.
                return digest.joinToString(":") { String.format("%02X", it) }
            }
        } catch (_: Exception) {}

        // Se não conseguir ler dinamicamente, retorna a impressão digital fixa do certificado
        return "81:8E:9B:E7:C8:79:6F:58:12:6B:3D:5A:8B:07:D3:DC:31:F9:88:7B:28:D0:CC:B3:36:4D:5C:9C:15:73:B4:33"
    }

    /**
     * Verifica se há uma nova versão disponível no servidor web.
     */
    fun checkForUpdate(context: Context, manual: Boolean = false) {
        // The installed version code is a constant here. It is sent as the query parameter and
        // reported in the up-to-date result.
        val currentVersionCode = 30

        // Automatic checks run at most once per process. A manual check always runs and does not
        // use up the automatic slot.
        if (!manual && hasAutoCheckedSession) return
        if (!manual) hasAutoCheckedSession = true

        // Only manual checks show Checking, so a silent automatic check leaves the UI unchanged
        // unless an update is found.
        if (manual) {
            _uiState.value = UpdateUiState.Checking(true)
        }

        scope.launch {
            try {
                // The timestamp is appended to both URLs, giving each request a distinct query
                // string.
                val timeTag = System.currentTimeMillis()
                // Removing the mobile API path gives the site root used for the alternative page
                // and the scraped download links. If the base URL lacks that segment, it is used
                // unchanged.
                val serverRootUrl = NetworkModule.getCurrentBaseUrl().replace("/api/mobile/", "/")
                val apiUrl = "${NetworkModule.getCurrentBaseUrl()}app_update.php?current_code=${currentVersionCode}&t=$timeTag"

                var parsedJson: JSONObject? = null

                // Tenta a API JSON principal
                try {
                    val request = Request.Builder().url(apiUrl).get().build()
                    val response = NetworkModule.httpClient.newCall(request).execute()
                    // The body is read and trimmed before the response is closed. A missing body
                    // becomes an empty string, which fails the brace test below.
                    val rawBody = response.body?.string()?.trim() ?: ""
                    val successful = response.isSuccessful
                    response.close()
                    // Only a successful reply that looks like a JSON object and has success true
                    // is accepted. Anything else, including a parse error, leaves parsedJson null
                    // and falls through to the alternative page.
                    if (successful && rawBody.startsWith("{")) {
                        val json = JSONObject(rawBody)
                        if (json.optBoolean("success", false)) {
                            parsedJson = json
                        }
                    }
                } catch (_: Exception) {}

                // Página alternativa: aceita JSON ou extrai os dados do HTML
                if (parsedJson == null) {
                    // Any exception in this block other than IOException is swallowed, which
                    // leaves parsedJson null.
                    try {
                        val accessCheckUrl = "${serverRootUrl}app-android.php?format=json&t=$timeTag"
                        val request = Request.Builder().url(accessCheckUrl).get().build()
                        val response = NetworkModule.httpClient.newCall(request).execute()
                        val rawBody = response.body?.string()?.trim() ?: ""
                        response.close()

                        // A non-empty successful body is parsed as JSON when it starts with a
                        // brace and is otherwise scraped as HTML.
                        if (response.isSuccessful && rawBody.length > 0) {
                            if (rawBody.startsWith("{")) {
                                val json = JSONObject(rawBody)
                                if (json.optBoolean("success", false)) {
                                    parsedJson = json
                                }
                            } else {
                                // Scraping starts from defaults, so any pattern that fails to
                                // match still leaves a usable value.
                                var scrapedVersionName = "3.0"
                                var scrapedVersionCode = 30
                                var scrapedSizeMb = "15.1"

                                // A file name such as Ahorro-v3.4.apk in the page yields the
                                // version name 3.4.
                                val nameMatch = Regex("Ahorro-v([0-9]+\\.[0-9]+)\\.apk").find(rawBody)
                                if (nameMatch != null) scrapedVersionName = nameMatch.groupValues.getOrNull(1) ?: "3.0"

                                // Text like "Build 41" sets the code directly. Without it, the
                                // dots are removed from the name, so 3.4 gives 34 and 3.10 gives
                                // 310, and an unparsable result falls back to 30.
                                val codeMatch = Regex("Build\\s*([0-9]+)", RegexOption.IGNORE_CASE).find(rawBody)
                                val matchedCode = codeMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
                                if (matchedCode != null) {
                                    scrapedVersionCode = matchedCode
                                } else {
                                    val clean = scrapedVersionName.replace(".", "")
                                    scrapedVersionCode = clean.toIntOrNull() ?: 30
                                }

                                // The first decimal number followed by MB, such as "18.2 MB",
                                // becomes the size. An integer size like "18 MB" does not match
                                // and keeps the default.
                                val sizeMatch = Regex("([0-9]+\\.[0-9]+)\\s*MB", RegexOption.IGNORE_CASE).find(rawBody)
                                if (sizeMatch != null) scrapedSizeMb = sizeMatch.groupValues.getOrNull(1) ?: "15.1"

                                // The scraped values are packed into the same shape as the API
                                // reply, so the shared code below handles both sources. size_bytes
                                // is 0 and the hash is empty, so the download later skips the hash
                                // check.
                                parsedJson = JSONObject().apply {
                                    put("success", true)
                                    put("version_name", scrapedVersionName)
                                    put("version_code", scrapedVersionCode)
                                    put("apk_filename", "Ahorro-v${scrapedVersionName}.apk")
                                    put("download_url", "${serverRootUrl}download-app/Ahorro-v${scrapedVersionName}.apk")
                                    put("fallback_url", "${serverRootUrl}download-app/Ahorro.apk")
                                    put("size_mb", scrapedSizeMb)
                                    put("size_bytes", 0L)
                                    put("sha256", "")
                                    put("release_notes", "Nova atualização oficial do Ahorro disponível para instalação.")
                                    put("mandatory", false)
                                }
                            }
                        }
                    } catch (e: IOException) {
                        throw e // no connection to either page: shown as a connection failure below
                    } catch (_: Exception) {}
                }

                // When neither source produced data, a manual check reports up to date rather than
                // an error, and an automatic check ends silently.
                if (parsedJson == null) {
                    if (manual) {
                        val shaHex = getSigningCertificateSha256(context)
                        _uiState.value = UpdateUiState.UpToDate("3.0", currentVersionCode, shaHex)
                    }
                    return@launch
                }

                // Missing fields fall back to defaults, so a reply without version_code reads as
                // 30 and never counts as newer.
                val serverVersionCode = parsedJson.optInt("version_code", 30)
                val serverVersionName = parsedJson.optString("version_name", "3.0")

                // Only a strictly greater code counts. A server code of 31 against the local 30
                // yields UpdateAvailable, while 30 or lower reports up to date for manual checks
                // and does nothing for automatic ones.
                if (serverVersionCode > currentVersionCode) {
                    val info = AppUpdateInfo(
                        versionName = serverVersionName,
                        versionCode = serverVersionCode,
                        apkFilename = parsedJson.optString("apk_filename", "Ahorro-v${serverVersionName}.apk"),
                        downloadUrl = parsedJson.optString("download_url", "https://app.vendor.example/download-app/Ahorro-v${serverVersionName}.apk"),
                        fallbackUrl = parsedJson.optString("fallback_url", "https://app.vendor.example/download-app/Ahorro.apk"),
                        sizeMb = parsedJson.optString("size_mb", "15.1"),
                        sizeBytes = parsedJson.optLong("size_bytes", 0L),
                        sha256 = parsedJson.optString("sha256", ""),
                        releaseNotes = parsedJson.optString("release_notes", "Nova versão disponível com melhorias e correções."),
                        mandatory = parsedJson.optBoolean("mandatory", false)
                    )
                    // UpdateAvailable is published for automatic checks too, and this is the only
                    // state a silent check ever shows.
                    _uiState.value = UpdateUiState.UpdateAvailable(info)
                } else {
                    if (manual) {
                        val shaHex = getSigningCertificateSha256(context)
                        _uiState.value = UpdateUiState.UpToDate("3.0", currentVersionCode, shaHex)
                    }
                }
            } catch (e: Exception) {
                // Errors, including the IOException rethrown from the alternative page, are shown
                // only for manual checks.
                if (manual) {
                    _uiState.value = UpdateUiState.Error("Falha de conexão ao verificar atualizações: ${e.localizedMessage ?: "Verifique sua internet"}")
                }
            }
        }
    }

    /**
     * Baixa o pacote APK e inicia a instalação direta ou solicita permissão conforme a versão do Android.
     */
    fun startDownloadAndInstall(context: Context, info: AppUpdateInfo) {
        // The cache directory comes from the application context. The caller's context is still
        // the one passed to triggerInstallOrRequestPermission later.
        val appContext = context.applicationContext
        // Downloading is emitted on the calling thread before the coroutine starts, showing 0
        // percent and the size the server declared.
        _uiState.value = UpdateUiState.Downloading(info, 0, "0.0", info.sizeMb)

        scope.launch {
            try {
                val cacheUpdateDir = File(appContext.cacheDir, "updates")
                // Every file already in the updates folder is deleted first, so older APKs do not
                // pile up. A failed delete is ignored.
                if (!cacheUpdateDir.exists()) cacheUpdateDir.mkdirs()

                // Limpeza completa de cache antigo antes do novo download
                cacheUpdateDir.listFiles()?.forEach { oldFile ->
                    runCatching { oldFile.delete() }
                }

                val destFile = File(cacheUpdateDir, "Ahorro-v${info.versionName}.apk")
                // The main URL is tried before the fallback. distinct drops the fallback when it
                // equals the main URL, and blank entries are removed, so an empty list goes
                // straight to the error below.
                val downloadUrls = listOf(info.downloadUrl, info.fallbackUrl).distinct().filter { it.isNotBlank() }

                var downloadSuccess = false
                var downloadError = "Falha ao baixar o arquivo APK."

                for (url in downloadUrls) {
                    try {
                        val request = Request.Builder().url(url).get().build()
                        val response = NetworkModule.httpClient.newCall(request).execute()
                        val body = response.body

                        // A non-2xx status or a missing body records the HTTP code as the error
                        // and moves on to the next URL.
                        if (!response.isSuccessful || body == null) {
                            val code = response.code
                            response.close()
                            downloadError = "Servidor retornou HTTP $code"
                            continue
                        }

                        // The server's Content-Length is preferred. When it is unknown (-1) or
                        // zero, the size from the info is used, and a value of 0 there means no
                        // percentage can be computed.
                        val contentLength = if (body.contentLength() > 0) body.contentLength() else info.sizeBytes

                        body.byteStream().use { inputStream ->
                            FileOutputStream(destFile).use { outputStream ->
                                val buffer = ByteArray(16 * 1024)
                                var totalRead = 0L
                                var bytesRead: Int
                                var lastEmitTime = 0L

                                // FileOutputStream truncates destFile when it opens, so a second
                                // URL overwrites any partial file from the first attempt.
                                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                    outputStream.write(buffer, 0, bytesRead)
                                    totalRead += bytesRead

                                    val now = System.currentTimeMillis()
                                    // Progress is emitted at most every 120 ms. The first chunk
                                    // always emits because lastEmitTime starts at 0.
                                    if (now - lastEmitTime >= 120) {
                                        // The percentage is clamped to 1..99, so 100 never shows
                                        // while streaming. For example, 7,864,320 of 15,728,640
                                        // bytes gives 50. Without any known length, a fixed 50 is
                                        // shown.
                                        val progress = if (contentLength > 0) {
                                            ((totalRead * 100) / contentLength).toInt().coerceIn(1, 99)
                                        } else {
                                            50
                                        }
                                        // Locale.US keeps the dot as the decimal separator, so
                                        // 7,864,320 bytes is shown as 7.5.
                                        val downloadedMb = String.format(Locale.US, "%.1f", totalRead / (1024.0 * 1024.0))
                                        val totalMb = if (contentLength > 0) {
                                            String.format(Locale.US, "%.1f", contentLength / (1024.0 * 1024.0))
                                        } else {
                                            info.sizeMb
                                        }

                                        _uiState.value = UpdateUiState.Downloading(info, progress, downloadedMb, totalMb)
                                        lastEmitTime = now
                                    }
                                }
                                outputStream.flush()
                            }
                        }

                        response.close()
                        // A file of 500,000 bytes or less counts as a failed download and the next
                        // URL is tried. In that case the error text keeps its previous value.
                        if (destFile.exists() && destFile.length() > 500000L) {
                            downloadSuccess = true
                            break
                        }
                    } catch (e: Exception) {
                        // Any exception, including a stream that breaks mid-copy, records its
                        // message and the loop continues with the next URL.
                        downloadError = e.localizedMessage ?: "Erro de rede durante o download."
                    }
                }

                // If every URL failed, the last recorded error is shown together with the update
                // info.
                if (!downloadSuccess || !destFile.exists()) {
                    _uiState.value = UpdateUiState.Error(downloadError, info)
                    return@launch
                }

                // Validação criptográfica SHA-256 de integridade
                if (info.sha256.length == 64) {
                    // The check runs only when the expected hash has exactly 64 characters, and a
                    // mismatch deletes the file. computeFileSha256 returns lowercase hex, so the
                    // comparison ignores case.
                    val sha256 = computeFileSha256(destFile)
                    if (!sha256.equals(info.sha256, ignoreCase = true)) {
                        destFile.delete()
                        _uiState.value = UpdateUiState.Error("Falha na verificação criptográfica SHA-256 do pacote baixado. Tente novamente.", info)
                        return@launch
                    }
                }

                // Registra o arquivo para retomar a instalação na volta das permissões
                pendingApkFile = destFile
                pendingUpdateInfo = info

                // Dispara a instalação ou verifica a permissão
                withContext(Dispatchers.Main) {
                    // The installer or permission step runs on the main dispatcher and reports its
                    // own outcome through uiState.
                    triggerInstallOrRequestPermission(context, info, destFile)
                }

            } catch (e: Exception) {
                // Failures outside the URL loop, such as hashing the file, end as an Error that
                // carries the info.
                _uiState.value = UpdateUiState.Error("Erro ao preparar atualização: ${e.localizedMessage ?: "Tente novamente"}", info)
            }
        }
    }

    /**
     * Streams the file in 16 KiB chunks into one digest, so memory use does not grow with the APK
     * size, and returns 64 lowercase hex characters.
     */
    private fun computeFileSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(16 * 1024)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                md.update(buffer, 0, bytesRead)
            }
        }
        val bytes = md.digest()
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Verifica se o usuário deu permissão de origens desconhecidas ou inicia a instalação padrão do Sistema Android.
     */
    fun triggerInstallOrRequestPermission(context: Context, info: AppUpdateInfo, apkFile: File) {
        // Android 8.0+: valida se temos permissão para instalar pacotes externos
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no per-app check is made and the installer starts at once. From API 26,
            // a missing grant yields PermissionRequired, which carries the file for a later
            // resume.
            if (!context.packageManager.canRequestPackageInstalls()) {
                _uiState.value = UpdateUiState.PermissionRequired(info, apkFile)
                return
            }
        }

        // Acesso concedido -> Inicia o fluxo de instalação
        launchPackageInstaller(context, info, apkFile)
    }

    /**
     * Abre diretamente a tela de permissão do Android 'Oriundos de fontes desconhecidas' para este aplicativo.
     */
    fun openUnknownSourcesSettings(context: Context) {
        // Below API 26 this does nothing. If opening the per-app screen for this package throws,
        // the general security settings are opened instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                    // context that is not an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // Se houver falha, redireciona para as configurações gerais de segurança
                val fallbackIntent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
            }
        }
    }

    /**
     * Resume a instalação quando o aplicativo é re-aberto em primeiro plano após habilitar a permissão.
     */
    fun resumePendingInstallIfPermitted(context: Context) {
        val currentState = _uiState.value
        val apkFile = pendingApkFile
        val info = pendingUpdateInfo

        // All conditions must hold: the state is still PermissionRequired, the pending file still
        // exists and the info is set. A dismiss or a new check therefore cancels the resume, and
        // otherwise nothing changes.
        if (currentState is UpdateUiState.PermissionRequired && apkFile != null && apkFile.exists() && info != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
                launchPackageInstaller(context, info, apkFile)
            }
        }
    }

    /**
     * Monta a Intent de instalação utilizando o FileProvider do aplicativo.
     */
    fun launchPackageInstaller(context: Context, info: AppUpdateInfo, apkFile: File) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws if no
            // provider with that authority covers the file's folder, and the catch reports that as
            // an installer error.
            val apkUri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the system installer open the content URI, and NEW_TASK
                // allows starting it from a context that is not an activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // ReadyToInstall is set before startActivity. If starting the installer throws, the
            // catch replaces it with Error.
            _uiState.value = UpdateUiState.ReadyToInstall(info, apkFile)
            context.startActivity(installIntent)
        } catch (e: Exception) {
            _uiState.value = UpdateUiState.Error("Não foi possível abrir o instalador do Android: ${e.localizedMessage ?: ""}", info)
        }
    }

    /**
     * Redefine a visualização de estados para inativo.
     */
    fun dismiss() {
        // Resetting to Idle also stops resumePendingInstallIfPermitted from acting, because it
        // requires PermissionRequired. The pending file and info are kept.
        _uiState.value = UpdateUiState.Idle
    }
}
