package mu.controlautomation.cadigit.mobile.domain.model

import kotlinx.serialization.Serializable

/** Une des valeurs possibles d'une mesure à choix (`code` + libellé). */
@Serializable
data class Choice(val code: String, val label: String)
