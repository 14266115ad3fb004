/*
 * Holds one mailbox decoded from JSON by kotlinx.serialization, mapping snake_case keys onto
 * properties.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and address are required; a missing key takes its default, so absent expiry, remaining
 * time and latest-receipt fields decode as null.
 */
@Serializable
data class MailboxDto(
    val id: String,
    val address: String,
    @SerialName("local_part") val localPart: String = "",
    val domain: String = "",
    @SerialName("is_exclusive") val isExclusive: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("remaining_seconds") val remainingSeconds: Long? = null,
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("latest_received_at") val latestReceivedAt: String? = null,
)
