/*
 * Draws the grouped measure list as one lazy column: a header for each group followed by its
 * measures, with each row opening its measure by id.
 */
package mu.controlautomation.cadigit.mobile.ui.measures

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Liste groupée des mesures, ou un message quand elle est vide. Toujours défilable, pour que le
 * geste « tirer pour actualiser » marche aussi sur une liste vide.
 */
@Composable
fun MeasuresContent(state: MeasuresUiState, onMeasureClick: (String) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // No groups while measures are stored means the search matched nothing; with no measures
        // at all, the message points to pull-to-refresh.
        if (state.groups.isEmpty()) {
            item {
                Text(
                    text = if (state.hasMeasures) {
                        "Aucune mesure ne correspond à la recherche."
                    } else {
                        "Aucune mesure sur ce téléphone. Tirez vers le bas pour actualiser la liste."
                    },
                    modifier = Modifier.padding(24.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Header keys carry a "group:" prefix so they cannot clash with measure ids, because every
        // key in one lazy list must be unique.
        state.groups.forEach { group ->
            item(key = "group:${group.name}") { GroupHeader(group.name) }
            // Measure ids serve as row keys, so an id may appear only once across all groups; a
            // divider follows every row.
            items(group.items, key = { it.measure.id }) { item ->
                MeasureRow(item = item, onClick = { onMeasureClick(item.measure.id) })
                HorizontalDivider()
            }
        }
    }
}
