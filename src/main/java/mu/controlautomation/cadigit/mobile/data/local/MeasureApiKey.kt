package mu.controlautomation.cadigit.mobile.data.local

import androidx.room.ColumnInfo

/** Minimal row: a measure's id and its API key. */
data class MeasureApiKey(
    val id: String,
    @ColumnInfo(name = "api_key")
    val apiKey: String,
)
