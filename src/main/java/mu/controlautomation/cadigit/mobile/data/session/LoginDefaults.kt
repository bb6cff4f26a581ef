package mu.controlautomation.cadigit.mobile.data.session

/** Valeurs pour pré-remplir le formulaire de connexion. */
data class LoginDefaults(
    val serverUrl: String?,
    val login: String?,
)
