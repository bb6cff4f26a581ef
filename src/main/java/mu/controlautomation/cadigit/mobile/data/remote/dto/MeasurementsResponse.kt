/*
 * Holds per-measurement results of a response; an absent results field decodes as an empty list.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MeasurementsResponse(
    val results: List<MeasurementResultDto> = emptyList(),
)
