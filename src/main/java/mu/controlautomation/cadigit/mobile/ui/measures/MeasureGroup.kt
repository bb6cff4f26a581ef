package mu.controlautomation.cadigit.mobile.ui.measures

/** Un grupo: nombre de grupo + sus medidas. */
data class MeasureGroup(val name: String, val items: List<MeasureItem>)
