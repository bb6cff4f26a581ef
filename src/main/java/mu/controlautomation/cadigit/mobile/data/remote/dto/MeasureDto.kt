/*
 * Describes one measure for kotlinx.serialization: identifiers, label and type, plus optional
 * unit, range, decimals and choices.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, sensorCode, label or type; any other missing field takes its default.
 */
@Serializable
data class MeasureDto(
    val id: Long,
    val sensorCode: String,
    val label: String,
    val description: String? = null,
    val group: String? = null,
    val unit: String? = null,
    val type: String,
    val min: Double? = null,
    val max: Double? = null,
    val decimals: Int? = null,
    val choices: List<ChoiceDto> = emptyList(),
    val apiKey: String? = null,
)
