/*
 * Checked input yields either its normalized value or a message to show the user.
 */
package mu.controlautomation.cadigit.mobile.domain

/** Résultat de [ValueValidator] : la valeur normalisée, ou le message à afficher. */
sealed interface ValidationResult {
    data class Valid(val value: String) : ValidationResult
    data class Invalid(val message: String) : ValidationResult
}
