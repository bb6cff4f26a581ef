package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/** Réponse pour une mesure : code retour et détail optionnels. */
@Serializable
data class MeasurementResultDto(
    val index: Int,
    val status: String,
    val code: Int? = null,
    val detail: String? = null,
)
