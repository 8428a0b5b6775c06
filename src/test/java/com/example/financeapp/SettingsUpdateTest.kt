/*
 * Exercises the settings screens and the update flow: members and notes through their dialogs,
 * logout, and AppUpdateManager both through the UI and by direct calls. The update tests edit the
 * server's single app_update row through `update`. Depending on that row, a check finds a newer
 * version from the JSON API, the JSON page or the HTML page, and a download fails on a wrong hash
 * or an HTTP error. awaitState polls the manager's state flow while idling the main looper.
 */
package com.example.financeapp

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.example.financeapp.data.SessionManager
import com.example.financeapp.update.AppUpdateManager
import com.example.financeapp.update.UpdateUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsUpdateTest {
    @get:Rule(order = 0) val session = SessionRule(loggedIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Reads row 0 on every access. The server builds each update answer from that row, so
     * assignments here take effect on the next request.
     */
    private val update get() = Backend.server.table("app_update")[0]

    @Test fun membersAndNotes() {
        rule.openSettingsRow("Membros")
        rule.clickDesc("Adicionar")
        rule.click("Salvar")
        rule.onNodeWithText("Preencha o campo E-mail.").assertExists()
        rule.field("E-mail").performTextInput("bia")
        rule.click("Salvar")
        // The server's manage_save refuses a member name that does not match its e-mail pattern.
        // The message must appear inside the dialog and replace the empty-field message.
        rule.waitFor("E-mail inválido.")
        rule.onNode(hasText("E-mail inválido.") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNodeWithText("Preencha o campo E-mail.").assertDoesNotExist()
        rule.click("Cancelar")
        rule.waitFor("E-mail inválido.", present = false)
        rule.clickDesc("Adicionar")
        rule.field("E-mail").performTextInput("bia@example.com")
        rule.click("Salvar")
        // The server sets this status on every new member row.
        rule.waitFor("Convite pendente")
        rule.clickDesc("Excluir bia@example.com")
        rule.waitFor("Nenhum registro.")

        rule.clickDesc("Voltar")
        rule.openSettingsRow("Notas do Espaço", fromMain = false)
        rule.clickDesc("Adicionar")
        rule.field("Nota").performTextInput("Pagar o IPTU em março")
        rule.saveDialog()
        rule.waitFor("Pagar o IPTU em março")
        // Checks that the note was really stored, not only shown.
        assertEquals(1, Backend.server.table("notes").size)
        rule.clickDesc("Excluir Pagar o IPTU em março")
        rule.waitFor("Nenhum registro.")
    }

    @Test fun settingsLogout() {
        rule.waitFor("Ajustes")
        rule.onNodeWithText("Ajustes").performClick()
        rule.waitFor("ana@example.com")
        rule.onNodeWithText("Ana Souza").assertExists()
        rule.openSettingsRow("Sair da conta", fromMain = false)
        rule.waitFor("E-mail")
        // After logout the session is cleared and the login form, with its E-mail field, is shown.
        assertFalse(SessionManager.getInstance().isLoggedIn())
    }

    @Test fun updateFoundDownloadedCheckedAndHandedToTheInstaller() {
        // Gson reads the seed's numbers as Double, so the config is written the same way; the
        // server converts it with num().
        update["version_code"] = 31.0
        update["version_name"] = "3.1"
        rule.openSettingsRow("Verificar atualizações")
        rule.waitFor("Nova versão 3.1")
        rule.click("Baixar e Atualizar Agora")
        // The app may not install packages yet, so the install button first sends the user to the
        // unknown-sources settings screen.
        rule.waitFor("Permitir e Instalar Agora")
        rule.click("Permitir e Instalar Agora")
        val app = shadowOf(rule.activity.application)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        // Grants the permission on the shadow package manager. The pending install is then resumed
        // and hands the downloaded file to the installer through a content URI.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        AppUpdateManager.resumePendingInstallIfPermitted(rule.activity)
        rule.waitFor("Abrir Instalador")
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The file name comes from the server's apk_filename, built from version_name 3.1.
        assertEquals("content://com.example.financeapp.fileprovider/updates/Ahorro-v3.1.apk", install.data.toString())
        AppUpdateManager.dismiss()
    }

    /**
     * Loops until done accepts the state or 15 s pass. Each round idles the main looper. On
     * timeout it returns the current state, and the caller's cast then fails.
     */
    private fun awaitState(done: (UpdateUiState) -> Boolean): UpdateUiState {
        val end = System.currentTimeMillis() + 15_000
        while (!done(AppUpdateManager.uiState.value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return AppUpdateManager.uiState.value
    }

    private fun check(): UpdateUiState {
        AppUpdateManager.checkForUpdate(rule.activity, manual = true)
        return awaitState { it !is UpdateUiState.Checking }
    }

    /**
     * The launch result is discarded; only the state after Downloading matters.
     */
    private fun download(info: com.example.financeapp.update.AppUpdateInfo) =
        AppUpdateManager.startDownloadAndInstall(rule.activity, info).let {
            awaitState { it !is UpdateUiState.Downloading }
        }

    @Test fun updateManagerBranches() {
        // With the seeded row the check reports UpToDate.
        assertTrue(check() is UpdateUiState.UpToDate)

        update["version_code"] = 31.0
        update["version_name"] = "3.1"
        // With api_enabled off, app_update.php answers with success false. The info then comes
        // from /app-android.php, which sends the same JSON, including the package's SHA-256 as 64
        // hex digits (32 bytes).
        update["api_enabled"] = false
        val fromJsonPage = (check() as UpdateUiState.UpdateAvailable).info
        assertEquals(64, fromJsonPage.sha256.length)

        // The HTML page carries only the link and the build text, so the sha256 is empty. The
        // download URL is built from the link's download-app path.
        update["fallback_format"] = "html"
        val fromHtml = (check() as UpdateUiState.UpdateAvailable).info
        assertEquals(listOf(31, "3.1", ""), listOf(fromHtml.versionCode, fromHtml.versionName, fromHtml.sha256))
        assertTrue(fromHtml.downloadUrl.endsWith("/download-app/Ahorro-v3.1.apk"))

        // Sixty-four zeros never match the digest of the served bytes, so the download ends in an
        // Error that names SHA-256.
        val wrongSha = download(fromJsonPage.copy(sha256 = "0".repeat(64))) as UpdateUiState.Error
        assertTrue(wrongSha.message.contains("SHA-256"))

        // /download-app/ now answers with this status and a JSON body instead of the package.
        update["download_status"] = 500.0
        assertEquals("Servidor retornou HTTP 500", (download(fromJsonPage) as UpdateUiState.Error).message)
        AppUpdateManager.dismiss()
    }
}
