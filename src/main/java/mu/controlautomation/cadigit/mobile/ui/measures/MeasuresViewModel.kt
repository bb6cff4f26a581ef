/*
 * Builds the screen state for the measures list and handles the list's user actions. Measures, the
 * latest reading per measure and the search text are combined into filtered groups.
 * Pending-reading count and connection status are tracked for the current session. All of these
 * merge with the refresh and sync flags into one state flow. Refresh results and sync requests are
 * reported as one-off text messages.
 */
package mu.controlautomation.cadigit.mobile.ui.measures

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mu.controlautomation.cadigit.mobile.AppContainer
import mu.controlautomation.cadigit.mobile.appContainer
import mu.controlautomation.cadigit.mobile.data.repository.RefreshResult
import mu.controlautomation.cadigit.mobile.data.session.UpdateNotice
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.ui.common.connectionStatus

class MeasuresViewModel(
  private val container: AppContainer,
) : ViewModel() {
  private val _query = MutableStateFlow("")
  val query: StateFlow<String> = _query.asStateFlow()
  private val refreshing = MutableStateFlow(false)
  private val _messages = Channel<String>(Channel.BUFFERED)
  val messages = _messages.receiveAsFlow()
  private val session = container.sessionStore.session
  /**
   * Pairs the filtered groups with whether any measure exists before filtering, so an empty search
   * result can be told apart from an empty list. Measures with a null group fall under "Autres
   * mesures".
   */
  private val groups = combine(
    container.measureRepository.observeMeasures(),
    container.readingRepository.observeLatestByMeasure(),
    _query,
  ) { measures, latest, search ->
    measures.filter { it.matches(search) }
      .groupBy { it.group ?: "Autres mesures" }
      .map { (name, values) ->
        MeasureGroup(name, values.map { MeasureItem(it, latest[it.id]) })
      } to measures.isNotEmpty()
  }
  /**
   * flatMapLatest switches to the new operator's flows whenever the session changes. With no
   * session, the count is 0 and no pending problem is passed to the connection status.
   */
  private val pending = combine(
    session.flatMapLatest { if (it == null) flowOf(0) else container.readingRepository.observePendingCount(it.operatorId) },
    session.flatMapLatest {
      connectionStatus(
        container.networkMonitor.online,
        if (it == null) flowOf(null) else container.readingRepository.observePendingProblem(it.operatorId),
      )
    },
  ) { count, status -> count to status }
  /**
   * Collection upstream stays active for 5 seconds after the last subscriber leaves. Until the
   * first combined value arrives, the state is a default MeasuresUiState().
   */
  val state: StateFlow<MeasuresUiState> = combine(
    session,
    groups,
    pending,
    refreshing,
    container.syncScheduler.isSyncing,
  ) { current, grouped, status, isRefreshing, isSyncing ->
    MeasuresUiState(
      operatorName = current?.operatorName.orEmpty(),
      sessionExpired = current?.expired == true,
      groups = grouped.first,
      hasMeasures = grouped.second,
      pendingCount = status.first,
      connection = status.second,
      refreshing = isRefreshing,
      syncing = isSyncing,
    )
  }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MeasuresUiState())
  val updateNotice: StateFlow<UpdateNotice?> =
    container.sessionStore.updateNotice.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

  init {
    refresh()
  }

  fun onQueryChange(value: String) {
    _query.value = value
  }

  fun refresh() {
    // Skips the call while a refresh is running, so no new refresh or sync request is made.
    if (refreshing.value) return
    viewModelScope.launch {
      refreshing.value = true
      when (val result = container.measureRepository.refresh()) {
        is RefreshResult.Error -> _messages.send(result.message)
        // An expired session sends no message.
        RefreshResult.SessionExpired -> Unit
        is RefreshResult.Success -> if (result.withoutApiKey > 0) {
          _messages.send("${result.withoutApiKey} mesure(s) ignorée(s) : la clé API du client est à régénérer dans CADIGIT Link")
        }
      }
      refreshing.value = false
    }
    // The sync is requested right away, without waiting for the refresh coroutine to finish.
    container.syncScheduler.requestSync()
  }

  fun syncNow() {
    container.syncScheduler.requestSync(now = true)
    // Connectivity is read once, when the call is made, to choose the message.
    val message = if (container.networkMonitor.isOnline()) {
      "Envoi des relevés demandé"
    } else {
      "Téléphone hors réseau : les relevés seront envoyés au retour du réseau"
    }
    viewModelScope.launch {
      _messages.send(message)
    }
  }

  fun dismissUpdate() {
    viewModelScope.launch { container.sessionStore.dismissUpdate() }
  }

  fun logout() {
    viewModelScope.launch { container.authRepository.logout() }
  }

  /**
   * The search is trimmed, so "  ab " matches like "ab", and a blank search matches every measure.
   * Label, code and group are compared case-insensitively, and a null group never matches.
   */
  private fun Measure.matches(search: String): Boolean {
    val normalized = search.trim()
    if (normalized.isEmpty()) return true
    return label.contains(normalized, ignoreCase = true) ||
      code.contains(normalized, ignoreCase = true) ||
      group?.contains(normalized, ignoreCase = true) == true
  }

  companion object {
    /**
     * Creates the view model with the application-wide appContainer.
     */
    val Factory: ViewModelProvider.Factory = viewModelFactory {
      initializer { MeasuresViewModel(appContainer) }
    }
  }
}
