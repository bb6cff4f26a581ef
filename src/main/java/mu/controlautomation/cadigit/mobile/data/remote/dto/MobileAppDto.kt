package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Dernière version de l'application connue du serveur. */
@Serializable
data class MobileAppDto(
    val version: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    @SerialName("update_available") val updateAvailable: Boolean = false,
)
