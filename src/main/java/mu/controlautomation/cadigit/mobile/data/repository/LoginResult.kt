/*
 * Outcome of a login: success alone, or a failure carrying the message to show.
 */
package mu.controlautomation.cadigit.mobile.data.repository

/** Issue d'une tentative de connexion. */
sealed interface LoginResult {
    data object Success : LoginResult
    data class Error(val message: String) : LoginResult
}
