package mu.controlautomation.cadigit.mobile.domain.model

/**
 * Une valeur à renseigner : identifiant, libellés, type de saisie, bornes `min`/`max`,
 * nombre de décimales et liste des choix possibles.
 */
data class Measure(
    val id: String,
    val code: String,
    val label: String,
    val description: String?,
    val group: String?,
    val unit: String?,
    val type: MeasureType,
    val min: Double?,
    val max: Double?,
    val decimals: Int?,
    val choices: List<Choice>,
) {
    /** Vrai pour les mesures numériques, libres ou bornées. */
    val isNumeric: Boolean get() = type == MeasureType.FREE_NUMBER || type == MeasureType.RANGE

    /**
     * Vrai si les valeurs négatives sont admises : mesure numérique sans borne min
     * ou dont la borne min est négative.
     */
    val allowsNegative: Boolean get() = isNumeric && (min == null || min < 0)

    /** Libellé d'une réponse déjà enregistrée, résolu dans la liste des choix le cas échéant. */
    fun displayValue(value: String): String =
        if (type == MeasureType.CHOICE) choices.firstOrNull { it.code == value }?.label ?: value else value
}
