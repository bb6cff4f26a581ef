package mu.controlautomation.cadigit.mobile.data.session

/**
 * Mise à jour de l'application signalée par l'API.
 */
data class UpdateNotice(
    val version: String,
    val downloadUrl: String,
)
