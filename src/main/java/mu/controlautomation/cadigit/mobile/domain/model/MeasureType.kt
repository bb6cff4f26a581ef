package mu.controlautomation.cadigit.mobile.domain.model

/**
 * Type de saisie d'une mesure. Les nombres (libres `FREE_NUMBER`, bornés `RANGE`) sont
 * contrôlés comme nombres, seul `RANGE` porte un contrôle de plage ; le texte est une
 * valeur libre ; les choix sont limités à la liste de la mesure.
 */
enum class MeasureType { FREE_NUMBER, FREE_TEXT, RANGE, CHOICE }
