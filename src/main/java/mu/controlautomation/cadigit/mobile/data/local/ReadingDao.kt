/*
 * Stores readings and drives their sync: rows are inserted, getPending picks PENDING and REJECTED
 * rows oldest first, then markSent, markRejected or setSyncMessage record each outcome.
 * resetRejected puts a rejected row back to PENDING. The Flow queries re-emit whenever the
 * readings table changes.
 */
package mu.controlautomation.cadigit.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadingDao {

    /**
     * Dernière mesure enregistrée par capteur, toutes sessions confondues.
     */
    @Query(
        """SELECT * FROM readings
           WHERE localId IN (
               SELECT localId FROM readings r2
               WHERE r2.measureId = readings.measureId
               ORDER BY r2.takenAt DESC LIMIT 1
           )"""
    )
    /**
     * The correlated subquery keeps, for each measureId, the localId with the greatest takenAt.
     * For example, rows A(m1, 10), B(m1, 20) and C(m2, 5) give B and C. If two rows of one measure
     * tie on takenAt, only one of them is kept.
     */
    fun observeLatestPerMeasure(): Flow<List<ReadingEntity>>

    /**
     * A reading whose localId already exists overwrites the whole row, including syncStatus.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reading: ReadingEntity)

    /**
     * SENT rows are kept, so the call does nothing for them.
     */
    @Query("DELETE FROM readings WHERE localId = :id AND syncStatus != 'SENT'")
    suspend fun deleteUnsent(id: String)

    /**
     * SENDING rows are left out here, though observePendingCount counts them.
     */
    @Query("SELECT * FROM readings WHERE syncStatus IN ('PENDING','REJECTED') ORDER BY takenAt ASC")
    suspend fun getPending(): List<ReadingEntity>

    /**
     * Returns null when every reading of the measure is SENT or none exist.
     */
    @Query("SELECT * FROM readings WHERE measureId = :measureId AND syncStatus != 'SENT' ORDER BY takenAt DESC LIMIT 1")
    suspend fun getLatest(measureId: String): ReadingEntity?

    @Query("SELECT * FROM readings WHERE operatorId = :operatorId ORDER BY takenAt DESC")
    fun observeForOperator(operatorId: String): Flow<List<ReadingEntity>>

    @Query(
        """SELECT COUNT(*) FROM readings
           WHERE operatorId = :operatorId AND syncStatus IN ('PENDING','SENDING','REJECTED')"""
    )
    /**
     * A REJECTED row stays counted until it is reset or sent.
     */
    fun observePendingCount(operatorId: String): Flow<Int>

    /** syncMessage du rejet le plus ancien de l'opérateur. */
    @Query(
        "SELECT syncMessage FROM readings WHERE operatorId = :operatorId AND syncStatus = 'REJECTED' AND syncMessage IS NOT NULL ORDER BY takenAt ASC LIMIT 1"
    )
    /**
     * Emits null when the operator has no rejected row with a message.
     */
    fun observePendingProblem(operatorId: String): Flow<String?>

    /**
     * Rows in any other status are left unchanged.
     */
    @Query("UPDATE readings SET syncStatus = 'PENDING', syncMessage = NULL WHERE localId = :id AND syncStatus = 'REJECTED'")
    suspend fun resetRejected(id: String)

    @Query("UPDATE readings SET syncStatus = 'SENT', sentAt = :sentAt, syncMessage = NULL WHERE localId IN (:ids)")
    suspend fun markSent(ids: List<String>, sentAt: Long)

    /**
     * Unlike resetRejected, this applies whatever the current status is.
     */
    @Query("UPDATE readings SET syncStatus = 'REJECTED', syncMessage = :message WHERE localId = :id")
    suspend fun markRejected(id: String, message: String?)

    /**
     * This also sets each row back to PENDING, so the rows come back into getPending.
     */
    @Query("UPDATE readings SET syncStatus = 'PENDING', syncMessage = :message WHERE localId IN (:ids)")
    suspend fun setSyncMessage(ids: List<String>, message: String?)
}
