/*
 * Exposes an operator's local reading history, a connection status and a syncing flag to the
 * history screen, and forwards sync, retry and delete actions. Each flow is keyed on the current
 * session, so logging in or out switches the repository query. All flows are shared through
 * viewModelScope.
 */
package mu.controlautomation.cadigit.mobile.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mu.controlautomation.cadigit.mobile.AppContainer
import mu.controlautomation.cadigit.mobile.appContainer
import mu.controlautomation.cadigit.mobile.domain.model.Reading
import mu.controlautomation.cadigit.mobile.ui.common.ConnectionStatus
import mu.controlautomation.cadigit.mobile.ui.common.connectionStatus

/** Historial: registros locales con estado de sync, más sincronización manual. */
class HistoryViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Emits null until the first list arrives, so a consumer can tell loading from an empty
     * history. A logged-out session yields an empty list. WhileSubscribed(5_000) keeps the query
     * alive five seconds after the last collector leaves.
     */
    val readings: StateFlow<List<Reading>?> = container.sessionStore.session.flatMapLatest { s ->
        if (s == null) flowOf(emptyList())
        else container.readingRepository.observeHistory(s.operatorId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Without a session, connectionStatus receives null as the pending-problem input.
     */
    val connection: StateFlow<ConnectionStatus?> = container.sessionStore.session.flatMapLatest { s ->
        connectionStatus(
            container.networkMonitor.online,
            if (s == null) flowOf(null)
            else container.readingRepository.observePendingProblem(s.operatorId),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val syncing: StateFlow<Boolean> = container.syncScheduler.isSyncing
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun syncNow() = container.syncScheduler.requestSync(true)

    /**
     * The repository retry finishes before the sync request is made, so the sync is requested only
     * after the record has been updated.
     */
    fun retry(localId: String) {
        viewModelScope.launch {
            container.readingRepository.retry(localId)
            container.syncScheduler.requestSync(true)
        }
    }

    fun delete(localId: String) {
        // The delete runs in viewModelScope and is cancelled if the ViewModel is cleared first.
        viewModelScope.launch { container.readingRepository.delete(localId) }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { HistoryViewModel(appContainer) }
        }
    }
}
