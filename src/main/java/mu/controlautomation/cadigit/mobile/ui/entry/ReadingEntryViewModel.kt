/*
 * Drives the screen for entering one reading. On creation it loads the measure and its latest
 * reading using the id in the saved state. It then keeps the typed value and comment in one state
 * flow. Saving checks the value against the measure, stores it, asks for a sync and sends a
 * one-off event that lets the screen leave.
 */
package mu.controlautomation.cadigit.mobile.ui.entry

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mu.controlautomation.cadigit.mobile.AppContainer
import mu.controlautomation.cadigit.mobile.appContainer
import mu.controlautomation.cadigit.mobile.domain.ValidationResult
import mu.controlautomation.cadigit.mobile.domain.ValueValidator

/**
 * Logika de lectura sebuah titik: muat titik + bacaan terakhir, validasi nilai, simpan
 * lalu picu sinkronisasi. Layar menyimpan lalu walk-away.
 */
class ReadingEntryViewModel(
    savedStateHandle: SavedStateHandle,
    private val container: AppContainer,
) : ViewModel() {

    /**
     * Read from the navigation arguments; if the key is missing, this throws during construction.
     */
    private val measureId: String = checkNotNull(savedStateHandle["measureId"])

    private val _state = MutableStateFlow(EntryUiState())
    val state: StateFlow<EntryUiState> = _state.asStateFlow()

    /**
     * The buffered channel keeps the event until the screen collects it, and receiveAsFlow
     * delivers each event once to a single collector.
     */
    private val _saved = Channel<Unit>(Channel.BUFFERED)
    val saved = _saved.receiveAsFlow()

    init {
        viewModelScope.launch {
            val measure = container.measureRepository.getMeasure(measureId)
            val last = container.readingRepository.getLatest(measureId)
            // Until this runs, measure is null, and save() returns without doing anything.
            _state.update { it.copy(loading = false, measure = measure, lastReading = last) }
        }
    }

    /**
     * Any edit to the value clears the shown validation error.
     */
    fun onValueChange(value: String) = _state.update { it.copy(value = value, error = null) }
    fun onCommentChange(value: String) = _state.update { it.copy(comment = value) }

    /**
     * Flips a leading minus: "12" becomes "-12", "-12" becomes "12", and an empty value becomes
     * "-".
     */
    fun toggleSign() = _state.update {
        val v = it.value
        it.copy(value = if (v.startsWith("-")) v.drop(1) else "-$v", error = null)
    }

    fun save() {
        val current = _state.value
        val measure = current.measure ?: return
        // Ignores a second tap while a save is already running.
        if (current.saving) return

        // The validator returns either the parsed value to store or a message that is shown in
        // place of saving.
        val result = ValueValidator.validate(measure, current.value)
        when (result) {
            is ValidationResult.Invalid ->
                _state.update { it.copy(error = result.message) }

            is ValidationResult.Valid -> {
                _state.update { it.copy(saving = true) }
                viewModelScope.launch {
                    container.readingRepository.save(
                        measure = measure,
                        value = result.value,
                        comment = current.comment.trim().ifEmpty { null },
                    )
                    container.syncScheduler.requestSync()
                    // Sent only after the store and sync calls return, so the screen leaves after
                    // the reading is saved.
                    _saved.send(Unit)
                }
            }
        }
    }

    companion object {
        /**
         * Builds the view model with a saved state handle from the navigation entry and the
         * app-wide container.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ReadingEntryViewModel(
                    savedStateHandle = createSavedStateHandle(),
                    container = appContainer,
                )
            }
        }
    }
}
