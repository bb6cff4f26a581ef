/*
 * Room row for one measure definition in the "measures" table: its type, optional min/max bounds
 * and decimals, a list of choices and a sort order. groupName is stored in column "group" and
 * apiKey in "api_key". The choices list relies on the Converters registered here.
 */
package mu.controlautomation.cadigit.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import mu.controlautomation.cadigit.mobile.domain.model.Choice
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType

@Entity(tableName = "measures")
@TypeConverters(Converters::class)
data class MeasureEntity(
    @PrimaryKey val id: String,
    /** `code` du `Capteur`. */
    val code: String,
    val label: String,
    val description: String?,
    @ColumnInfo(name = "group")
    val groupName: String?,
    val unit: String?,
    val type: MeasureType,
    val min: Double?,
    val max: Double?,
    val decimals: Int?,
    val choices: List<Choice>,
    val sortOrder: Int,
    @ColumnInfo(name = "api_key")
    val apiKey: String,
)
