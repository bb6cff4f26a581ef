/*
 * Holds the login form in one StateFlow. load refills it from the session store, the field setters
 * copy single values in, and login sends a snapshot to AuthRepository and shows any error it
 * returns. The screen must call load each time it appears, or the defaults and the closed-session
 * message will not show.
 */
package mu.controlautomation.cadigit.mobile.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.controlautomation.cadigit.mobile.appContainer
import mu.controlautomation.cadigit.mobile.data.repository.AuthRepository
import mu.controlautomation.cadigit.mobile.data.repository.LoginResult
import mu.controlautomation.cadigit.mobile.data.session.SessionStore

/** Formulaire de connexion ; [message] est l'erreur de connexion ou la fermeture de session. */
data class LoginUiState(
    val serverUrl: String = "",
    val login: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val message: String? = null,
)

/** Connexion : pré-remplissage, appel à [AuthRepository.login] et message d'échec. */
class LoginViewModel(
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Mutable state kept private and exposed read-only, so only this class changes it.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Called each time the login screen appears: the last server and login are filled in, the
     * password is emptied, and a session closed by the server shows its message once.
     */
    fun load() {
        viewModelScope.launch {
            // Takes only the stored defaults at this moment, not later changes.
            val defaults = sessionStore.loginDefaults.first()
            val closed = sessionStore.consumeClosedByLink()
            // Replaces the whole state, which also empties the password and clears loading.
            _state.value = LoginUiState(
                serverUrl = defaults.serverUrl.orEmpty(),
                login = defaults.login.orEmpty(),
                message = closed,
            )
        }
    }

    /**
     * update applies each copy atomically, so one field's edit cannot overwrite a concurrent
     * change to another field.
     */
    fun onServerUrlChange(value: String) = _state.update { it.copy(serverUrl = value) }
    fun onLoginChange(value: String) = _state.update { it.copy(login = value) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value) }

    fun login() {
        // The snapshot is taken before loading is set, so edits made during the request do not
        // change the values sent.
        val current = _state.value
        // A second tap while loading returns at once.
        if (current.loading) return
        _state.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
            // On success the stored session switches MainActivity to the measures.
            val result = authRepository.login(current.serverUrl, current.login, current.password)
            _state.update {
                // Success leaves message null; only an Error puts its text back on screen.
                it.copy(loading = false, message = (result as? LoginResult.Error)?.message)
            }
        }
    }

    companion object {
        /**
         * Builds the view model from the app container's session store and auth repository.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { LoginViewModel(appContainer.sessionStore, appContainer.authRepository) }
        }
    }
}
