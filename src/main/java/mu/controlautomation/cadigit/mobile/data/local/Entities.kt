/*
 * Maps Room rows for measures and readings into domain models.
 */
package mu.controlautomation.cadigit.mobile.data.local

import java.time.Instant
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.Reading

/**
 * Arguments are positional, so their order must match the Measure constructor.
 */
fun MeasureEntity.toDomain() = Measure(
    id,
    code,
    label,
    description,
    groupName,
    unit,
    type,
    min,
    max,
    decimals,
    choices,
)

fun ReadingEntity.toDomain() = Reading(
    localId,
    measureId,
    measureLabel,
    value,
    displayValue,
    unit,
    comment,
    Instant.ofEpochMilli(takenAt),
    syncStatus,
    syncMessage,
)
