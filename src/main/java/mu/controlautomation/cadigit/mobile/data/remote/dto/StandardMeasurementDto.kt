/*
 * Holds one serializable sensor reading; sensor code, timestamp string and reading id are
 * required, while every other field may be null.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A missing optional field decodes as null through its default, but a missing required field makes
 * decoding fail.
 */
@Serializable
data class StandardMeasurementDto(
    val sensorCode: String,
    val value: Double? = null,
    val textValue: String? = null,
    val comment: String? = null,
    val unitCode: String? = null,
    val dateTime: String,
    val readingId: String,
    val userName: String? = null,
)
