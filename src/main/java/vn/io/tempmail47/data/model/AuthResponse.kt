/*
 * Decoded authentication reply carrying a token, optional expiry, member details and limits.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "expires_at" key decodes to null.
 */
@Serializable
data class AuthResponse(
    val token: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    val user: MemberDto,
    val limits: LimitsDto,
)
