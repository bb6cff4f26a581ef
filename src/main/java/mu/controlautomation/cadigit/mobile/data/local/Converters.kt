/*
 * Converts a list of Choice values to and from one JSON string so that Room can store it in a
 * single column.
 */
package mu.controlautomation.cadigit.mobile.data.local

import androidx.room.TypeConverter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import mu.controlautomation.cadigit.mobile.domain.model.Choice

/** Room stores the choices list as one JSON cell. */
class Converters {
    @TypeConverter
    fun choicesToJson(value: List<Choice>): String =
        Json.encodeToString(ListSerializer(Choice.serializer()), value)

    /**
     * Malformed JSON makes decoding throw instead of returning an empty list.
     */
    @TypeConverter
    fun jsonToChoices(value: String): List<Choice> =
        Json.decodeFromString(ListSerializer(Choice.serializer()), value)
}
