package mu.controlautomation.cadigit.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import mu.controlautomation.cadigit.mobile.data.repository.AuthRepository
import mu.controlautomation.cadigit.mobile.data.session.SessionStore

/** Drives routing between login and home based on session validity and expiry. */
class MainViewModel(
    sessionStore: SessionStore,
    authRepository: AuthRepository,
) : ViewModel() {

    /** Loading until the session is known, then logged out / logged in accordingly. */
    val state: StateFlow<AppState> = sessionStore.session
        .map { session ->
            if (session == null || session.isOver()) AppState.LoggedOut else AppState.LoggedIn
        }
        // Eagerly: collection starts when the view model is created, not on the first subscriber.
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppState.Loading)

    /**
     * Checks once a minute; the loop ends only when viewModelScope is cancelled.
     */
    init {
        // Auto-logout at the end date: checked once a minute even if the app
        // is left open, independent of any screen.
        viewModelScope.launch {
            while (true) {
                // No session means nothing to log out; only a session that is over triggers
                // logout.
                if (sessionStore.current()?.isOver() == true) {
                    authRepository.logout()
                }
                // Logout can lag the end date by up to 60 seconds.
                delay(60_000)
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // The constructor takes arguments, so create this view model through Factory.
            initializer { MainViewModel(appContainer.sessionStore, appContainer.authRepository) }
        }
    }
}
