/*
 * Turns instants, readings and measure limits into the French text the screens show.
 */
package mu.controlautomation.cadigit.mobile.ui.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import mu.controlautomation.cadigit.mobile.domain.formatNumber
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
import mu.controlautomation.cadigit.mobile.domain.model.Reading

/**
 * Day first with a 24-hour clock. The pattern carries no zone, so formatDateTime converts to the
 * phone's zone at call time.
 */
private val DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/** Date et heure locales du téléphone, par exemple « 05/03/2026 14:07 ». */
fun formatDateTime(instant: Instant): String = DATE_TIME.format(instant.atZone(ZoneId.systemDefault()))

/** Valeur affichée suivie de son unité, s'il y en a une. */
fun valueWithUnit(reading: Reading): String =
    if (reading.unit.isNullOrBlank()) reading.displayValue else "${reading.displayValue} ${reading.unit}"

/** Ce que la mesure attend, en une ligne. */
fun constraintText(measure: Measure): String {
    // Either a leading space plus the unit or nothing, so it appends directly after the numbers.
    val unit = measure.unit?.let { " $it" }.orEmpty()
    return when (measure.type) {
        MeasureType.FREE_TEXT -> "Texte libre"
        MeasureType.CHOICE -> "Choix parmi ${measure.choices.size} valeurs"
        MeasureType.FREE_NUMBER, MeasureType.RANGE -> {
            // Bounds only count for RANGE; a FREE_NUMBER with min or max set still reads "Nombre".
            val min = measure.min?.takeIf { measure.type == MeasureType.RANGE }
            val max = measure.max?.takeIf { measure.type == MeasureType.RANGE }
            // For RANGE with min -25, max -15 and unit °C this gives "Entre -25 et -15 °C"; a min
            // alone gives "Au moins …".
            val range = when {
                min != null && max != null -> "Entre ${min.formatNumber()} et ${max.formatNumber()}$unit"
                min != null -> "Au moins ${min.formatNumber()}$unit"
                max != null -> "Au plus ${max.formatNumber()}$unit"
                else -> if (unit.isEmpty()) "Nombre" else "Nombre en$unit"
            }
            // null adds nothing, 0 adds ", entier", and 2 adds ", 2 décimale(s) max.".
            when (val decimals = measure.decimals) {
                null -> range
                0 -> "$range, entier"
                else -> "$range, $decimals décimale(s) max."
            }
        }
    }
}
