/*
 * Serializable login reply carrying the access token, the user and optional mobile app details.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing mobile_app key decodes as null.
 */
@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String,
    val user: LinkUserDto,
    @SerialName("mobile_app") val mobileApp: MobileAppDto? = null,
)
