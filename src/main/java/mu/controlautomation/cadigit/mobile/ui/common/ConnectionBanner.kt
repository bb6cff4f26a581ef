/*
 * Merges the network state and the oldest refusal message into one banner status, then draws that
 * status as a full-width strip coloured by its kind. Nothing is emitted until both source flows
 * have produced a value. A null status draws nothing at all.
 */
package mu.controlautomation.cadigit.mobile.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Ce que le bandeau de connexion signale ; null quand tout va bien. */
sealed interface ConnectionStatus {
    /** Le téléphone n'a pas de réseau. */
    data object Offline : ConnectionStatus

    /** Message du plus ancien relevé refusé de l'opérateur. */
    data class Problem(val message: String) : ConnectionStatus
}

/** Hors réseau prime sur un refus ; sans l'un ni l'autre, null. */
fun connectionStatus(online: Flow<Boolean>, problem: Flow<String?>): Flow<ConnectionStatus?> =
    combine(online, problem) { isOnline, message ->
        when {
            // Checked first: online false with message "x" still gives Offline, and the refusal
            // waits until the network returns.
            !isOnline -> ConnectionStatus.Offline
            message != null -> ConnectionStatus.Problem(message)
            else -> null
        }
    }

@Composable
fun ConnectionBanner(status: ConnectionStatus?) {
    val colors = MaterialTheme.colorScheme
    val (text, background, content) = when (status) {
        // Returns before the Surface, so no empty strip takes up space.
        null -> return
        // Offline uses the secondary palette as a notice, while refusals use the error palette.
        ConnectionStatus.Offline -> Triple(
            "Hors réseau : les relevés seront envoyés au retour du réseau",
            colors.secondaryContainer,
            colors.onSecondaryContainer,
        )
        is ConnectionStatus.Problem -> Triple(status.message, colors.errorContainer, colors.onErrorContainer)
    }
    Surface(modifier = Modifier.fillMaxWidth(), color = background) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = content,
        )
    }
}
