/*
 * Immutable screen state for entering one reading; the view model replaces it with a copy on every
 * change.
 */
package mu.controlautomation.cadigit.mobile.ui.entry

import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.Reading

data class EntryUiState(
    val loading: Boolean = true,
    val measure: Measure? = null,
    val lastReading: Reading? = null,
    val value: String = "",
    val comment: String = "",
    val error: String? = null,
    val saving: Boolean = false,
)
