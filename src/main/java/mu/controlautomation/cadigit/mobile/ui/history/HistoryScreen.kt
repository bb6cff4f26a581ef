/*
 * Shows the readings stored on this phone with their transfer status, and lets the user start a
 * sync, retry a pending or rejected reading, or delete one after confirming. HistoryScreen
 * collects the readings, the syncing flag and the connection state from HistoryViewModel and lays
 * them out. ReadingRow draws one reading and reports retry or delete through callbacks. StatusIcon
 * turns the status into an icon. Deleting takes two steps: the row only stores the reading's
 * localId in toDelete, and the dialog then calls viewModel.delete and clears it.
 */
package mu.controlautomation.cadigit.mobile.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mu.controlautomation.cadigit.mobile.domain.model.Reading
import mu.controlautomation.cadigit.mobile.domain.model.SyncStatus
import mu.controlautomation.cadigit.mobile.ui.common.ConnectionBanner
import mu.controlautomation.cadigit.mobile.ui.common.formatDateTime
import mu.controlautomation.cadigit.mobile.ui.common.valueWithUnit
import mu.controlautomation.cadigit.mobile.ui.theme.cadigitTopAppBarColors

/** Journal local des relevés saisis sur ce téléphone, avec leur statut de transfert et les actions de synchronisation manuelle. Les relevés livrés restent consultables ; seuls ceux qui n'ont pas encore été envoyés peuvent être supprimés. */
@Composable
fun HistoryScreen(
    onBack: () -> Unit,
    viewModel: HistoryViewModel = viewModel(factory = HistoryViewModel.Factory),
) {
    // A null list means no data has arrived yet and draws nothing, while an empty list shows the
    // empty-state text. collectAsStateWithLifecycle stops collecting while the screen is below
    // STARTED.
    val readings: List<Reading>? by viewModel.readings.collectAsStateWithLifecycle()
    val syncing by viewModel.syncing.collectAsStateWithLifecycle()
    val connection by viewModel.connection.collectAsStateWithLifecycle()
    // Holds the localId awaiting confirmation, with null meaning no dialog. rememberSaveable keeps
    // it through a configuration change such as rotation, so an open dialog is shown again.
    var toDelete by rememberSaveable { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mes relevés") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.syncNow() }) {
                        // Stays enabled whatever the connection banner shows, since no state here
                        // disables it.
                        Icon(Icons.Default.Sync, contentDescription = "Synchroniser")
                    }
                },
                colors = cadigitTopAppBarColors(),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            ConnectionBanner(connection)
            // The bar sits above the list while syncing is true, so the readings stay visible
            // during a sync.
            if (syncing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Copying the delegated property into a local val lets the null and isEmpty checks
            // smart-cast it in the branches below.
            val list = readings
            when {
                // Aucune donnée encore disponible : rien à afficher.
                list == null -> Unit
                list.isEmpty() -> Text(
                    text = "Aucun relevé saisi sur ce téléphone.",
                    modifier = Modifier.padding(24.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by localId ties each row's remembered state, such as an open menu, to
                    // its reading when the list changes order or shrinks. LazyColumn needs these
                    // keys to be unique.
                    items(list, key = { it.localId }) { reading ->
                        ReadingRow(
                            reading = reading,
                            onRetry = { viewModel.retry(reading.localId) },
                            onDelete = { toDelete = reading.localId },
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold whenever an id is stored. Confirming deletes that
    // id and then clears it. Tapping outside or choosing Cancel only clears it, so nothing is
    // deleted.
    toDelete?.let { id ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(id)
                    toDelete = null
                }) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Annuler") } },
            title = { Text("Supprimer ce relevé ?") },
            text = { Text("Ce relevé n'a pas encore été envoyé : il sera définitivement perdu.") },
        )
    }
}

@Composable
private fun ReadingRow(
    reading: Reading,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // Plain remember, not rememberSaveable, so an open menu closes after a configuration change.
    var menuExpanded by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(reading.measureLabel) },
        supportingContent = {
            Column {
                Text("${valueWithUnit(reading)} · ${formatDateTime(reading.takenAt)}")
                reading.comment?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // The when covers every SyncStatus with no else branch, so adding a status breaks
                // compilation here and in StatusIcon until it is handled. For example, PENDING
                // with syncMessage "timeout" shows "timeout" in place of the default text, and
                // REJECTED with a null message shows "Refusé : " with no reason.
                val statusText = when (reading.syncStatus) {
                    SyncStatus.PENDING -> reading.syncMessage ?: "En attente d'envoi"
                    SyncStatus.SENT -> "Envoyé"
                    SyncStatus.REJECTED -> "Refusé : ${reading.syncMessage ?: ""}"
                }
                Text(
                    statusText,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (reading.syncStatus == SyncStatus.REJECTED) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        },
        leadingContent = {
            StatusIcon(reading.syncStatus)
        },
        trailingContent = {
            // Une mesure déjà envoyée reste consultable (historique local) mais ne se supprime ni ne se
            // re-soumet : seules celles en attente ou refusées proposent les actions ci-dessous.
            if (reading.syncStatus != SyncStatus.SENT) {
                // The Box wraps the button and the menu together, so the DropdownMenu opens
                // anchored at the button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Actions")
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // The menu is closed before the callback runs, so it does not stay open
                        // behind whatever the callback triggers.
                        DropdownMenuItem(
                            text = { Text("Réessayer l'envoi") },
                            onClick = {
                                menuExpanded = false
                                onRetry()
                            },
                        )
                        // This does not delete anything. onDelete only stores the id in the
                        // parent's toDelete, which opens the confirmation dialog.
                        DropdownMenuItem(
                            text = { Text("Supprimer") },
                            onClick = {
                                menuExpanded = false
                                onDelete()
                            },
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun StatusIcon(status: SyncStatus) {
    // Each content description matches the row's default status text, so screen readers announce
    // the status. For PENDING it stays the default text even when the row shows a syncMessage.
    when (status) {
        SyncStatus.PENDING -> Icon(
            Icons.Default.CloudUpload,
            contentDescription = "En attente d'envoi",
            tint = MaterialTheme.colorScheme.secondary,
        )
        SyncStatus.SENT -> Icon(
            Icons.Default.CloudDone,
            contentDescription = "Envoyé",
            tint = MaterialTheme.colorScheme.primary,
        )
        SyncStatus.REJECTED -> Icon(
            Icons.Default.ErrorOutline,
            contentDescription = "Refusé",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
