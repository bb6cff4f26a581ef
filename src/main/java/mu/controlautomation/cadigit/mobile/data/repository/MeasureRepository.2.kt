package mu.controlautomation.cadigit.mobile.data.repository

import mu.controlautomation.cadigit.mobile.data.local.MeasureEntity
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasureDto
import mu.controlautomation.cadigit.mobile.domain.formatNumber
import mu.controlautomation.cadigit.mobile.domain.model.Choice
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
import retrofit2.HttpException

/** Libellé du code métier CADIGIT Link quand l'option Mobile n'est pas incluse. */
const val MOBILE_OPTION_REQUIRED = "Mobile option required"

/**
 * Only reached for a 401, since every 403 has already returned a message earlier.
 */
private const val SESSION_CLOSED = "Mobile session closed"

/**
 * Traduit une réponse HTTP 401/403 en message précis à afficher à l'utilisateur
 * (option Mobile, compte désactivé, session fermée depuis CADIGIT Link),
 * ou null si l'erreur n'est pas dans la famille « session terminée ».
 */
fun HttpException.sessionEndMessage(): String? = when {
    code() != 401 && code() != 403 -> null
    else -> {
        // A missing or unreadable body becomes empty, leaving only the status code to decide.
        val detail = runCatching { response()?.errorBody()?.string() }.getOrNull().orEmpty()
        when {
            // Checked before the 403 branch, so a 403 carrying this code gets the option message,
            // not the disabled-account one.
            detail.contains(MOBILE_OPTION_REQUIRED) -> mobileOptionMessage(detail)
            code() == 403 -> "Votre compte a été désactivé dans CADIGIT Link."
            detail.contains(SESSION_CLOSED) ->
                "Votre session a été fermée depuis CADIGIT Link. Reconnectez-vous."
            else -> null
        }
    }
}

/**
 * Choisit le message selon la cause : un autre opérateur détient l'essai,
 * ou l'abonnement n'inclut pas l'option et l'essai est terminé.
 */
fun mobileOptionMessage(detail: String): String = when {
    // Any other detail, including an empty one, falls through to the trial-ended message.
    detail.contains("another operator") ->
        "L'abonnement ne comprend pas l'option Mobile : l'essai est réservé à un " +
            "autre opérateur. Contactez votre responsable."
    else ->
        "L'abonnement ne comprend pas l'option Mobile et l'essai de 20 h est terminé. " +
            "Contactez votre responsable."
}

/**
 * Convertit une mesure reçue de l'API en entité Room. Retourne null si la mesure est
 * invalide (type inconnu, choix sans aucun choix, clé API absente ou vide).
 */
internal fun MeasureDto.toEntity(sortOrder: Int): MeasureEntity? {
    // The type must match an enum name exactly, including case.
    val resolvedType = MeasureType.entries.find { it.name == type } ?: return null
    if (resolvedType == MeasureType.CHOICE && choices.isEmpty()) return null

    // Une mesure sans clé API est ignorée.
    val apiKey = apiKey?.takeIf { it.isNotBlank() } ?: return null

    // Arguments are positional, so their order must follow the MeasureEntity constructor.
    return MeasureEntity(
        id.toString(),
        sensorCode,
        label,
        description,
        group,
        unit,
        resolvedType,
        min,
        max,
        decimals,
        choices.map { Choice(formatNumber(it.value), it.label) },
        sortOrder,
        apiKey,
    )
}
