/*
 * Serializable login body: credentials, client name, and an optional device and app version.
 */
package mu.controlautomation.cadigit.mobile.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the device or app_version key is missing, the field decodes to its null default.
 */
@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val client: String,
    val device: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
)
