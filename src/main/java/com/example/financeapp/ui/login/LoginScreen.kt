/*
 * E-mail and password form. Empty fields are refused here; otherwise the server decides, and its
 * message is shown when it refuses. A success stores the session before onLoginSuccess runs.
 */
package com.example.financeapp.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.financeapp.data.SessionManager
import com.example.financeapp.network.NetworkModule
import com.example.financeapp.network.TransactionApi
import com.example.financeapp.theme.stitchError
import com.example.financeapp.theme.stitchOnSurface
import com.example.financeapp.theme.stitchSurfaceContainerLow
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // Plain remember keeps the fields only across recompositions, so a configuration change such
    // as rotation starts the form empty again.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null hides the error line; a non-null value is shown in the error colour under the fields.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // This scope is tied to the composable, so leaving the screen cancels a login still in flight.
    val scope = rememberCoroutineScope()

    Surface(modifier = Modifier.fillMaxSize(), color = stitchSurfaceContainerLow) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Entrar", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = stitchOnSurface)
            // The e-mail keyboard type only changes the soft keyboard; the address is not
            // validated here.
            OutlinedTextField(
                value = email, onValueChange = { email = it }, label = { Text("E-mail") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it }, label = { Text("Senha") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // The message stays until the next tap, which either replaces it with the blank-fields
            // notice or clears it before the request.
            error?.let { Text(it, color = stitchError) }
            // While a request runs, a spinner replaces the button, so a second tap cannot start a
            // parallel login.
            if (loading) {
                CircularProgressIndicator()
            } else {
                Button(
                    onClick = {
                        if (email.isBlank() || password.isBlank()) {
                            error = "Preencha e-mail e senha."
                            return@Button
                        }
                        error = null
                        loading = true
                        scope.launch {
                            try {
                                // A new Retrofit service is created on each tap rather than kept
                                // across recompositions.
                                val api = NetworkModule.retrofit.create(TransactionApi::class.java)
                                // Only the e-mail is trimmed; the password is sent exactly as
                                // typed, spaces included.
                                val response = api.login(email.trim(), password)
                                val user = response.user
                                // A reply with success set but no user is treated as a refusal.
                                if (response.success && user != null) {
                                    SessionManager.getInstance().saveSession(response.token, user.id, user.name, user.email)
                                    onLoginSuccess()
                                } else {
                                    // Falls back to a fixed text when the server refuses without a
                                    // message.
                                    error = response.message ?: "Não foi possível entrar."
                                }
                            } catch (e: Exception) {
                                // Every exception, whatever its cause, is reported as a connection
                                // failure.
                                error = "Falha ao conectar com o servidor."
                            } finally {
                                // Runs on every outcome, so the button comes back after a refusal
                                // or a failure.
                                loading = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Entrar") }
            }
        }
    }
}
