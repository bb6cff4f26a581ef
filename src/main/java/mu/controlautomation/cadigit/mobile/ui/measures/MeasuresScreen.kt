/*
 * Builds the station measures screen in Compose. MeasuresScreen collects the state, update notice
 * and search query flows from MeasuresViewModel and sends user actions back to it: typing in the
 * search field, pull-to-refresh, menu commands and a confirmed logout. One-shot messages from the
 * view model appear as snackbars. Stacked above the search field and the pull-to-refresh list are
 * optional banners for an expired session, an available update and the connection state; the list
 * itself is drawn by MeasuresContent. GroupHeader and MeasureRow draw a group title strip and one
 * clickable measure with its latest reading, if there is one.
 */
package mu.controlautomation.cadigit.mobile.ui.measures

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mu.controlautomation.cadigit.mobile.data.session.UpdateNotice
import mu.controlautomation.cadigit.mobile.ui.common.ConnectionBanner
import mu.controlautomation.cadigit.mobile.ui.common.constraintText
import mu.controlautomation.cadigit.mobile.ui.common.formatDateTime
import mu.controlautomation.cadigit.mobile.ui.common.valueWithUnit
import mu.controlautomation.cadigit.mobile.ui.theme.cadigitTopAppBarColors

/**
 * Mesures de la station : recherche, déclenchement manuel du rafraîchissement
 * (pull-to-refresh), accès à la MAJ des données et à la déconnexion volontaire, confirmée
 * par un dialogue qui signale les relevés encore en attente d'envoi.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasuresScreen(
    onMeasureClick: (String) -> Unit,
    onHistoryClick: () -> Unit,
    viewModel: MeasuresViewModel = viewModel(factory = MeasuresViewModel.Factory),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded screen does not keep consuming state updates.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val updateNotice by viewModel.updateNotice.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    // The snackbar host state is only remembered, not saved, so a snackbar on screen is lost when
    // the activity is recreated.
    val snackbarHost = remember { SnackbarHostState() }
    // The overflow menu uses plain remember and closes on recreation, while the logout
    // confirmation uses rememberSaveable so an open dialog comes back after rotation.
    val menuExpanded = remember { mutableStateOf(false) }
    val confirmLogout = rememberSaveable { mutableStateOf(false) }

    // With the Unit key the collector starts once per entry into composition. showSnackbar
    // suspends until the snackbar is dismissed or times out, so the next message is not taken
    // until the current one is gone.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { message -> snackbarHost.showSnackbar(message) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Falls back to the generic title when the state has no station label yet.
                        Text(state.stationLabel ?: "Mesures")
                        // The subtitle appears only for a positive count, e.g. 3 gives "3 à
                        // revalider".
                        if (state.toRevalidateCount > 0) {
                            Text(
                                text = "${state.toRevalidateCount} à revalider",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                        }
                    }
                },
                actions = {
                    if (state.pendingCount > 0) {
                        // The badge is clickable and opens the same history as the list icon next
                        // to it.
                        val pending = state.pendingCount
                        Badge(
                            containerColor = MaterialTheme.colorScheme.secondary,
                            modifier = Modifier.clickable(onClick = onHistoryClick),
                        ) {
                            // Screen readers hear "5 en attente" rather than a bare "5". The
                            // string is built before the semantics block, which only assigns it.
                            val pendingDescription = "$pending en attente"
                            Text(
                                text = pending.toString(),
                                modifier = Modifier.semantics {
                                    contentDescription = pendingDescription
                                },
                            )
                        }
                    }
                    IconButton(onClick = onHistoryClick) {
                        Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Mes relevés")
                    }
                    Box {
                        // Wrapping the button and the menu in one Box anchors the dropdown to the
                        // button's position.
                        IconButton(onClick = { menuExpanded.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Menu")
                        }
                        DropdownMenu(
                            expanded = menuExpanded.value,
                            onDismissRequest = { menuExpanded.value = false },
                        ) {
                            // Every menu item sets menuExpanded to false before acting, so the
                            // menu does not stay open over the screen.
                            DropdownMenuItem(
                                text = { Text("Mettre à jour les données") },
                                onClick = {
                                    menuExpanded.value = false
                                    viewModel.refresh()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Envoyer les relevés") },
                                onClick = {
                                    menuExpanded.value = false
                                    viewModel.syncNow()
                                },
                            )
                            // This item only opens the confirmation dialog; logout runs only from
                            // the dialog's confirm button.
                            DropdownMenuItem(
                                text = { Text("Déconnexion") },
                                onClick = {
                                    menuExpanded.value = false
                                    confirmLogout.value = true
                                },
                            )
                        }
                    }
                },
                colors = cadigitTopAppBarColors(),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Reconnecting calls the same logout as the menu, but skips the confirmation dialog.
            if (state.sessionExpired) {
                SessionExpiredBanner(onReconnect = viewModel::logout)
            }
            // The update banner shows only while the notice is non-null; "Plus tard" asks the view
            // model to dismiss it.
            updateNotice?.let { notice ->
                UpdateBanner(notice = notice, onLater = viewModel::dismissUpdate)
            }
            ConnectionBanner(state.connection)
            // This bar follows syncing, which is separate from the refreshing flag that drives the
            // pull-to-refresh spinner.
            if (state.syncing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // The field is controlled: it shows the view model's query, and each keystroke goes
            // through onQueryChange, so the query survives as long as the view model does.
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Nom, code ou groupe…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only for a non-empty query and resets it
                        // through the same onQueryChange path.
                        IconButton(onClick = { viewModel.onQueryChange("") }) {
                            Icon(Icons.Default.Clear, contentDescription = "Effacer la recherche")
                        }
                    }
                },
                singleLine = true,
            )
            // weight(1f) gives the list all the height left below the banners and the search
            // field. The spinner follows state.refreshing rather than local state, so it stops
            // only when the view model says so.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The click callback from the caller is passed through unchanged, and the caller
                // handles navigation with the measure's string key.
                MeasuresContent(state = state, onMeasureClick = onMeasureClick)
            }
        }
    }

    // The dialog lives outside the Scaffold and reads pendingCount on each recomposition, so the
    // message tracks the count while it is open. For example, with 2 pending it warns about "2
    // relevé(s)"; with 0 it says everything was sent.
    if (confirmLogout.value) {
        val pending = state.pendingCount
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout.value = false
                        viewModel.logout()
                    },
                ) { Text("Déconnecter") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout.value = false }) { Text("Rester connecté") }
            },
            title = { Text("Se déconnecter ?") },
            text = {
                Text(
                    if (pending > 0) {
                        "$pending relevé(s) n'ont pas encore été envoyés. Ils restent sur le " +
                            "téléphone et seront envoyés automatiquement dès que le réseau le " +
                            "permet."
                    } else {
                        "Tous vos relevés ont été envoyés."
                    },
                )
            },
        )
    }
}

/**
 * Bandeau affiché quand la session a expiré (la liste ne se met plus à jour). Le bouton permet
 * de se reconnecter.
 */
@Composable
private fun SessionExpiredBanner(onReconnect: () -> Unit) {
    // Error container colours set this banner apart from the tertiary-coloured update banner below
    // it.
    Surface(color = MaterialTheme.colorScheme.errorContainer) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the message wrap across lines while the reconnect button keeps its
            // natural width.
            Text(
                text = "Session expirée : reconnectez-vous pour actualiser la liste. " +
                    "Vos relevés continuent d'être envoyés.",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onReconnect) { Text("Se reconnecter") }
        }
    }
}

/** Bandeau non bloquant proposant une mise à jour plus récente. */
@Composable
private fun UpdateBanner(notice: UpdateNotice, onLater: () -> Unit) {
    // The URI handler is a composition local, so it is read here during composition and then
    // captured for use in the click lambda.
    val uriHandler = LocalUriHandler.current
    Surface(color = MaterialTheme.colorScheme.tertiaryContainer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 8.dp),
        ) {
            // The version shown comes straight from the notice, with no formatting or check.
            Text(
                text = "Nouvelle version de CADIGIT Mobile disponible " +
                    "(${notice.version}). Mettez à jour l'application.",
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onLater) { Text("Plus tard") }
                // runCatching discards any exception from openUri, so a link that cannot be opened
                // leaves the banner as it was instead of crashing the screen.
                TextButton(
                    onClick = { runCatching { uriHandler.openUri(notice.downloadUrl) } },
                ) { Text("Télécharger") }
            }
        }
    }
}

/**
 * Draws a full-width strip with a group name in the primary colour on a surface-container
 * background.
 */
@Composable
internal fun GroupHeader(name: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The name is shown as given, with no line limit, so long names wrap.
        Text(
            text = name,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Draws one measure as a list item: the label in at most two lines, then the code and the
 * constraint text, and on the right the latest reading when there is one.
 */
@Composable
internal fun MeasureRow(item: MeasureItem, onClick: () -> Unit) {
    // Only the measure's label, its code and the measure passed to constraintText are used here;
    // item.lastReading drives the trailing column.
    val measure = item.measure
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = {
            Text(
                text = measure.label,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = { Text("${measure.code} · ${constraintText(measure)}") },
        trailingContent = {
            item.lastReading?.let { reading ->
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The trailing column is built only when lastReading is non-null; without a
                    // reading the row has no trailing content.
                    Text(
                        text = valueWithUnit(reading),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The reading time sits under the value in a smaller, muted style, formatted
                    // by formatDateTime.
                    Text(
                        text = formatDateTime(reading.takenAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}
