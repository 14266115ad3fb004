/*
 * Decoded message entry: the JSON key received_at fills receivedAt, a missing preview becomes
 * empty and a missing otp becomes null.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageSummaryDto(
    val id: String,
    val sender: String,
    val subject: String,
    @SerialName("received_at") val receivedAt: String,
    val preview: String = "",
    val otp: String? = null,
)
