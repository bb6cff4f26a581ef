/*
 * One locally stored reading of a measure. The row copies the measure's code, type, apiKey, label
 * and unit, so it carries them by itself. It keeps both the normalised value and the operator's
 * typed text. syncStatus, syncMessage and sentAt are changed by ReadingDao's update queries.
 */
package mu.controlautomation.cadigit.mobile.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
import mu.controlautomation.cadigit.mobile.domain.model.SyncStatus

/**
 * These indexes cover the columns that the DAO's WHERE clauses filter on besides the primary key.
 */
@Entity(
    tableName = "readings",
    indices = [Index("syncStatus"), Index("operatorId"), Index("measureId")],
)
@TypeConverters(Converters::class)
data class ReadingEntity(
    @PrimaryKey val localId: String,
    val measureId: String,
    /** `code` du `Capteur`. */
    val sensorCode: String,
    val measureType: MeasureType,
    val apiKey: String,
    val measureLabel: String,
    /** Valeur normalisée brute. */
    val value: String,
    /** Valeur telle que saisie par l'opérateur. */
    val displayValue: String,
    val unit: String?,
    val comment: String?,
    val takenAt: Long,
    val operatorId: String,
    val operatorLogin: String,
    val syncStatus: SyncStatus,
    val syncMessage: String? = null,
    val sentAt: Long? = null,
)
