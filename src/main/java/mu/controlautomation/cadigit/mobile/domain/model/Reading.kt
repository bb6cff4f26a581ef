package mu.controlautomation.cadigit.mobile.domain.model

import java.time.Instant

/**
 * Una lectura guardada en el teléfono, con su estado de envío.
 * [displayValue] es el texto que se muestra en pantalla.
 */
data class Reading(
    val localId: String,
    val measureId: String,
    val measureLabel: String,
    val value: String,
    val displayValue: String,
    val unit: String?,
    val comment: String?,
    val takenAt: Instant,
    val syncStatus: SyncStatus,
    val syncMessage: String?,
)
