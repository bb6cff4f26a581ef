package mu.controlautomation.cadigit.mobile.domain

import java.math.BigDecimal
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType

/** Vérifie une valeur saisie selon la définition de sa mesure. */
object ValueValidator {

    /**
     * Valide [raw] selon la définition de la mesure. Le nombre est accepté avec une
     * virgule ou un point et renvoyé normalisé (point, sans zéros de tête inutiles).
     */
    fun validate(measure: Measure, raw: String): ValidationResult {
        // Whitespace-only input counts as empty, and choice codes are matched against the trimmed
        // text.
        val value = raw.trim()
        if (value.isEmpty()) {
            return ValidationResult.Invalid("Veuillez saisir une valeur")
        }
        return when (measure.type) {
            MeasureType.FREE_TEXT -> ValidationResult.Valid(value)
            MeasureType.CHOICE ->
                if (measure.choices.any { it.code == value }) ValidationResult.Valid(value)
                else ValidationResult.Invalid("Veuillez choisir une valeur dans la liste")
            MeasureType.FREE_NUMBER, MeasureType.RANGE -> validateNumber(measure, value)
        }
    }

    private fun validateNumber(measure: Measure, value: String): ValidationResult {
        val number = value.replace(',', '.').toBigDecimalOrNull()
            ?: return ValidationResult.Invalid("Valeur numérique attendue")

        val decimals = measure.decimals
        // scale() counts trailing zeros, so "1.50" has scale 2 and fails when decimals is 1, while
        // "1e3" has scale -3 and passes when decimals is 0.
        if (decimals != null && number.scale() > decimals) {
            val message = if (decimals == 0) "Nombre entier attendu" else "$decimals décimale(s) maximum"
            return ValidationResult.Invalid(message)
        }

        if (measure.type == MeasureType.RANGE) {
            val min = measure.min
            val max = measure.max
            // valueOf goes through the double's decimal text, so a min of 0.1 compares as exactly
            // 0.1.
            if (min != null && number < BigDecimal.valueOf(min)) {
                return ValidationResult.Invalid("La valeur doit être supérieure ou égale à ${min.formatNumber()}")
            }
            if (max != null && number > BigDecimal.valueOf(max)) {
                return ValidationResult.Invalid("La valeur doit être inférieure ou égale à ${max.formatNumber()}")
            }
        }

        // toPlainString drops exponent and leading zeros: "007,50" gives "7.50", "1e3" gives
        // "1000".
        return ValidationResult.Valid(number.toPlainString())
    }
}

/** Formate un nombre borne sans zéros décimaux inutiles (-5.0 → "-5"). */
fun Double.formatNumber(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()
