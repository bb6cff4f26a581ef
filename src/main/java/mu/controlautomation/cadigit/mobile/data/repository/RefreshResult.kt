/*
 * Models the three outcomes of a refresh: success with counts, an error with a message, or an
 * expired session.
 */
package mu.controlautomation.cadigit.mobile.data.repository

sealed interface RefreshResult {
    data class Success(val count: Int, val withoutApiKey: Int = 0) : RefreshResult
    data class Error(val message: String) : RefreshResult

    /** La session a expiré : reconnexion nécessaire. */
    data object SessionExpired : RefreshResult
}
