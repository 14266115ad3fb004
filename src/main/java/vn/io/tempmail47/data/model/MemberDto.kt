/*
 * Holds a member decoded by kotlinx.serialization; an absent email_verified key decodes as false.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberDto(
    val id: Long,
    val name: String,
    val email: String,
    @SerialName("email_verified") val emailVerified: Boolean = false
)
