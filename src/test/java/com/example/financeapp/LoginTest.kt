/*
 * Walks the login screen of MainActivity from a logged-out start. An empty password is refused
 * before any request, and a wrong one is refused by the server. The right password saves user id 1
 * and shows Início. Recreating the activity must land on Início again, since the session stays in
 * SessionManager's storage.
 */
package com.example.financeapp

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.financeapp.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val session = SessionRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun emptyFieldWrongPasswordThenSuccessSurvivesRestart() {
        rule.onNodeWithText("E-mail").performTextInput("ana@example.com")
        // There are two nodes with the text Entrar, and the second one is clicked.
        rule.onAllNodesWithText("Entrar")[1].performClick()
        rule.onNodeWithText("Preencha e-mail e senha.").assertExists()
        assertNull(SessionManager.getInstance().getUserId())

        rule.onNodeWithText("Senha").performTextInput("errada")
        rule.onAllNodesWithText("Entrar")[1].performClick()
        waitForText("E-mail ou senha incorretos.")
        assertNull(SessionManager.getInstance().getUserId())

        // The first Senha node is cleared so the wrong password does not remain in front of the
        // right one.
        rule.onAllNodesWithText("Senha")[0].performTextClearance()
        rule.onAllNodesWithText("Senha")[0].performTextInput("senha123")
        rule.onAllNodesWithText("Entrar")[1].performClick()
        waitForText("Início")
        assertEquals("1", SessionManager.getInstance().getUserId())

        rule.activityRule.scenario.recreate()
        waitForText("Início")
    }
}
