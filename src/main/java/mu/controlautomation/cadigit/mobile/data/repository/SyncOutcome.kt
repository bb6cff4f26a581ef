package mu.controlautomation.cadigit.mobile.data.repository

/**
 * Résultat d'une tentative d'envoi vers l'API.
 * - SUCCESS : envoi réussi.
 * - NOTHING_TO_SEND : rien à envoyer.
 * - RETRY_LATER : à réessayer plus tard.
 */
enum class SyncOutcome { SUCCESS, NOTHING_TO_SEND, RETRY_LATER }
