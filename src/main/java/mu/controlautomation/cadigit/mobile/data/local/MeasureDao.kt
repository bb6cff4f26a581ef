/*
 * Gives access to the measures table: a live sorted list, lookup by id, id-to-key pairs, and a
 * full replacement of the set.
 */
package mu.controlautomation.cadigit.mobile.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class MeasureDao {
    /**
     * Emits again whenever the table changes; group is quoted because GROUP is an SQL keyword.
     */
    @Query("SELECT * FROM measures ORDER BY `group`, label")
    abstract fun observeAll(): Flow<List<MeasureEntity>>

    @Query("SELECT * FROM measures WHERE id = :id")
    abstract suspend fun getById(id: String): MeasureEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<MeasureEntity>)

    @Query("DELETE FROM measures")
    abstract suspend fun deleteAll()

    @Query("SELECT id, api_key FROM measures")
    abstract suspend fun getApiKeys(): List<MeasureApiKey>

    /** Replace the whole reference-data set atomically. */
    @Transaction
    open suspend fun replaceAll(items: List<MeasureEntity>) {
        // Delete and insert share one transaction, so observers never see the empty table in
        // between.
        deleteAll()
        insertAll(items)
    }
}
