package com.example.financeapp.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.financeapp.theme.stitchOnSurfaceVariant
import com.example.financeapp.theme.stitchPrimary

/** The update flow over the app: one dialog for each state of AppUpdateManager. */
@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    val state by AppUpdateManager.uiState.collectAsState()
    val dismiss = { AppUpdateManager.dismiss() }
    val title: (String) -> @Composable () -> Unit = { text -> { Text(text, fontWeight = FontWeight.Bold) } }
    when (val s = state) {
        is UpdateUiState.Idle -> Unit
        is UpdateUiState.Checking -> Dialog(onDismissRequest = {}, content = UpdateDialogSingletons.checkingDialogContent)
        is UpdateUiState.UpToDate -> AlertDialog(
            onDismissRequest = dismiss, icon = UpdateDialogSingletons.upToDateIcon, title = title("Você está atualizado"),
            text = { Text("Versão ${s.versionName} (build ${s.versionCode})\nCertificado SHA-256:\n${s.certSha256}") },
            confirmButton = { TextButton(onClick = dismiss, content = UpdateDialogSingletons.upToDateCloseLabel) }
        )
        is UpdateUiState.UpdateAvailable -> AlertDialog(
            onDismissRequest = { if (!s.info.mandatory) dismiss() }, icon = UpdateDialogSingletons.updateAvailableIcon,
            title = title("Nova versão ${s.info.versionName}"),
            text = { Text("${s.info.releaseNotes}\n\nTamanho: ${s.info.sizeMb} MB") },
            confirmButton = { Button(onClick = { AppUpdateManager.startDownloadAndInstall(context, s.info) }, content = UpdateDialogSingletons.downloadButtonContent) },
            dismissButton = { if (!s.info.mandatory) TextButton(onClick = dismiss, content = UpdateDialogSingletons.laterButtonLabel) }
        )
        is UpdateUiState.Downloading -> AlertDialog(
            onDismissRequest = {}, title = title("Baixando atualização"),
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LinearProgressIndicator(progress = { s.progressPercent / 100f }, modifier = Modifier.fillMaxWidth(), color = stitchPrimary)
                    Text("${s.downloadedMb} de ${s.totalMb} MB (${s.progressPercent}%)", color = stitchOnSurfaceVariant)
                }
            },
            confirmButton = {}
        )
        is UpdateUiState.PermissionRequired -> AlertDialog(
            onDismissRequest = dismiss, title = title("Permissão necessária"),
            text = { Text("Permita que este app instale atualizações para concluir a versão ${s.info.versionName}.") },
            confirmButton = { Button(onClick = { AppUpdateManager.openUnknownSourcesSettings(context) }, content = UpdateDialogSingletons.allowAndInstallLabel) },
            dismissButton = { TextButton(onClick = dismiss, content = UpdateDialogSingletons.installCloseLabel) }
        )
        is UpdateUiState.ReadyToInstall -> AlertDialog(
            onDismissRequest = dismiss, title = title("Pronto para instalar"),
            text = { Text("A versão ${s.info.versionName} foi baixada e verificada.") },
            confirmButton = { Button(onClick = { AppUpdateManager.launchPackageInstaller(context, s.info, s.apkFile) }, content = UpdateDialogSingletons.openInstallerLabel) },
            dismissButton = { TextButton(onClick = dismiss, content = UpdateDialogSingletons.installCloseLabel) }
        )
        is UpdateUiState.Error -> AlertDialog(
            onDismissRequest = dismiss, title = title("Falha na atualização"),
            text = { Text(s.message) },
            confirmButton = {
                Button(onClick = {
                    s.info?.let { AppUpdateManager.startDownloadAndInstall(context, it) }
                        ?: AppUpdateManager.checkForUpdate(context, manual = true)
                }, content = UpdateDialogSingletons.retryLabel)
            },
            dismissButton = { TextButton(onClick = dismiss, content = UpdateDialogSingletons.errorCloseLabel) }
        )
    }
}
