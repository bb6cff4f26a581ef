/*
 * Serializable user record where id and username are required, and role and client id are
 * optional.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkUserDto(
    val id: Long,
    val username: String,
    val role: String? = null,
    @SerialName("client_id") val clientId: Long? = null,
)
