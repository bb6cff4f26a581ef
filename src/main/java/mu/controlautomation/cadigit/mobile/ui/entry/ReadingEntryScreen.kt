/*
 * Shows one measure's entry form and sends every edit and the save tap to ReadingEntryViewModel,
 * drawing whatever its state holds. The state decides what appears: nothing while loading, a
 * notice when the measure is gone, and otherwise the description, code and limits, last reading,
 * type-specific input, comment field, any error and the save button. Saving is confirmed through
 * the separate saved flow, and each of its emissions closes the screen through onBack.
 */
package mu.controlautomation.cadigit.mobile.ui.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
import mu.controlautomation.cadigit.mobile.ui.common.constraintText
import mu.controlautomation.cadigit.mobile.ui.common.formatDateTime
import mu.controlautomation.cadigit.mobile.ui.common.valueWithUnit
import mu.controlautomation.cadigit.mobile.ui.theme.cadigitTopAppBarColors

/** Saisie d'un relevé : la valeur selon le type de la mesure, un commentaire, puis l'enregistrement. */
@Composable
fun ReadingEntryScreen(
    onBack: () -> Unit,
    viewModel: ReadingEntryViewModel = viewModel(factory = ReadingEntryViewModel.Factory),
) {
    // Collection pauses when the lifecycle drops below started, so a backgrounded screen stops
    // recomposing.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Une fois le relevé enregistré, l'écran se referme.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection starts once when the screen enters composition and lasts
        // until it leaves; every saved event calls onBack.
        viewModel.saved.collect { onBack() }
    }

    // The title falls back to a generic label while the measure is loading or missing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.measure?.label ?: "Relevé") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                colors = cadigitTopAppBarColors(),
            )
        },
    ) { padding ->
        val measure = state.measure
        // Scaffold padding is applied outside the scroll and the 16 dp inside it, so the bars
        // never cover content while the inner margin scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                // Draws nothing while loading, so the missing-measure notice cannot flash before
                // the measure arrives.
                state.loading -> Unit
                // Reached only after loading has finished without a measure.
                measure == null -> Text("Cette mesure n'est plus sur le téléphone.")
                else -> {
                    measure.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    // Joins the measure code and the constraintText summary with a middle dot.
                    Text(
                        text = "${measure.code} · ${constraintText(measure)}",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Shown only when the state holds a last reading.
                    state.lastReading?.let { last ->
                        Text(
                            text = "Dernier relevé : ${valueWithUnit(last)} le ${formatDateTime(last.takenAt)}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The input follows the measure type; sign flips go through the view model
                    // rather than editing the text here.
                    ValueInput(
                        measure = measure,
                        value = state.value,
                        onValueChange = viewModel::onValueChange,
                        onToggleSign = viewModel::toggleSign,
                    )
                    // The comment is optional and is not limited in length here.
                    OutlinedTextField(
                        value = state.comment,
                        onValueChange = viewModel::onCommentChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Commentaire (facultatif)") },
                    )
                    // Shows the view model's last error, such as a value above the allowed
                    // maximum.
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Disabled while a save is running, so repeated taps cannot start a second
                    // save.
                    Button(
                        onClick = viewModel::save,
                        enabled = !state.saving,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Enregistrer") }
                }
            }
        }
    }
}

/** Liste de choix, nombre (avec ± si les négatifs sont admis) ou texte libre. */
@Composable
private fun ValueInput(
    measure: Measure,
    value: String,
    onValueChange: (String) -> Unit,
    onToggleSign: () -> Unit,
) {
    // Branches are tried in order: CHOICE first, then any numeric type, then free text.
    when {
        // The stored value is the choice code, never its label; a row counts as selected when
        // value equals that code.
        measure.type == MeasureType.CHOICE -> Column {
            measure.choices.forEach { choice ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = value == choice.code,
                            onClick = { onValueChange(choice.code) },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null, so the whole row, marked as a radio button, handles the tap
                    // and reads as one control.
                    RadioButton(selected = value == choice.code, onClick = null)
                    Text(choice.label, modifier = Modifier.padding(start = 12.dp))
                }
            }
        }
        measure.isNumeric -> Row(verticalAlignment = Alignment.CenterVertically) {
            // The text is kept as typed, for example "18,5", and the unit appears as a suffix only
            // when the measure has one.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                label = { Text("Valeur") },
                suffix = measure.unit?.let { unit -> { Text(unit) } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The ± button appears only for measures that accept negatives and asks the view model
            // to flip the sign.
            if (measure.allowsNegative) {
                OutlinedButton(onClick = onToggleSign, modifier = Modifier.padding(start = 8.dp)) {
                    Text("±")
                }
            }
        }
        else -> OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Valeur") },
            minLines = 2,
        )
    }
}
