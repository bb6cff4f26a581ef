/*
 * Draws the login form over a full-screen background and forwards every field edit and the sign-in
 * tap to LoginViewModel. The form is refilled through load each time the screen enters
 * composition. The view model's state then drives the field contents, the error or closed-session
 * message, and the button's busy state. This screen never navigates on its own; it only reflects
 * the state.
 */
package mu.controlautomation.cadigit.mobile.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mu.controlautomation.cadigit.mobile.ui.theme.CadigitLoginBackground
import mu.controlautomation.cadigit.mobile.ui.theme.CadigitTitle

/** Connexion à un serveur CADIGIT Link (ou « demo » pour la démonstration intégrée). */
@Composable
fun LoginScreen(viewModel: LoginViewModel = viewModel(factory = LoginViewModel.Factory)) {
    // Every keystroke goes to the view model and comes back through this state, so the fields show
    // only what the state holds.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The view model outlives this screen, so the form is filled again each time it appears.
    LaunchedEffect(Unit) { viewModel.load() }

    // Insets for the system bars and then the keyboard shrink the box, so the centred form rises
    // above an open keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CadigitLoginBackground)
            .systemBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Scrolls so that every field and the button stay reachable when the keyboard leaves
        // little height.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CadigitTitle {
                Text("CADIGIT Mobile", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Kept in the state exactly as typed; the address is only checked once login
                    // is tapped.
                    OutlinedTextField(
                        value = state.serverUrl,
                        onValueChange = viewModel::onServerUrlChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Serveur CADIGIT Link") },
                        placeholder = { Text("cadigit.exemple.mu ou demo") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    )
                    // Single line, filled in from the last login used.
                    OutlinedTextField(
                        value = state.login,
                        onValueChange = viewModel::onLoginChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Identifiant") },
                        singleLine = true,
                    )
                    // Masked on screen. The password is never pre-filled, because load builds a
                    // state whose password is empty.
                    OutlinedTextField(
                        value = state.password,
                        onValueChange = viewModel::onPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Mot de passe") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // Shows either a failed login's message or, once, the reason a session was
                    // closed by the server.
                    state.message?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Disabled while a login runs; LoginViewModel.login also ignores calls made
                    // while loading.
                    Button(
                        onClick = viewModel::login,
                        enabled = !state.loading,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // A 20 dp spinner replaces the label while the request runs.
                        if (state.loading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Se connecter")
                        }
                    }
                }
            }
        }
    }
}
