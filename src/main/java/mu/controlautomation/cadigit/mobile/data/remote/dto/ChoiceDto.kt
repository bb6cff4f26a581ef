/*
 * Holds a numeric value with its label; both fields are required when decoding.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceDto(val value: Double, val label: String)
