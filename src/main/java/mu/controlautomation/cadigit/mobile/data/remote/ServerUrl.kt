package mu.controlautomation.cadigit.mobile.data.remote

/** Règles de normalisation des adresses de serveur. */
object ServerUrl {

    /** Adresse réservée au mode démonstration intégré. */
    const val DEMO = "demo"

    /**
     * Surrounding spaces and case are ignored, so " Demo " also selects demo mode.
     */
    fun isDemo(url: String): Boolean = url.trim().equals(DEMO, ignoreCase = true)

    /**
     * Rend une adresse utilisable par Retrofit : ajoute https:// si aucun protocole n'est
     * indiqué, et s'assure qu'elle se termine par « / » (exigence de Retrofit pour la base URL).
     */
    fun normalize(url: String): String {
        var result = url.trim()
        if (!result.startsWith("http://", ignoreCase = true) &&
            !result.startsWith("https://", ignoreCase = true)
        ) {
            result = "https://$result"
        }
        if (!result.endsWith("/")) result = "$result/"
        return result
    }
}
