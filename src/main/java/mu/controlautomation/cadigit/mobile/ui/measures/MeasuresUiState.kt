package mu.controlautomation.cadigit.mobile.ui.measures

import mu.controlautomation.cadigit.mobile.ui.common.ConnectionStatus

/** Estado de la pantalla de medidas. La lista sale agrupada. */
data class MeasuresUiState(
    val operatorName: String = "",
    val sessionExpired: Boolean = false,
    /** Grupos con sus medidas, cada una con su última lectura. */
    val groups: List<MeasureGroup> = emptyList(),
    /** true = hay al menos una medida. */
    val hasMeasures: Boolean = false,
    val pendingCount: Int = 0,
    val connection: ConnectionStatus? = null,
    val refreshing: Boolean = false,
    val syncing: Boolean = false,
    /** Nombre de la estación, si el servidor lo da; si no, el título es "Mesures". */
    val stationLabel: String? = null,
    /** Medidas por revalidar. */
    val toRevalidateCount: Int = 0,
)
