package mu.controlautomation.cadigit.mobile.ui.measures

import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.Reading

/** Una medida con su última lectura, si la hay. */
data class MeasureItem(val measure: Measure, val lastReading: Reading?)
