package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Réponse du ping et de la déconnexion ; mobile_app annonce une éventuelle mise à jour. */
@Serializable
data class PingResponse(
    val status: String,
    @SerialName("mobile_app") val mobileApp: MobileAppDto? = null,
)
