/*
 * Holds one received message decoded from JSON with snake_case keys.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent text decodes as empty; absent html or otp decode as null.
 */
@Serializable
data class MessageDetailDto(
    val id: String,
    @SerialName("mailbox_id") val mailboxId: String,
    val recipient: String,
    val sender: String,
    val subject: String,
    @SerialName("received_at") val receivedAt: String,
    val text: String = "",
    val html: String? = null,
    val otp: String? = null
)
