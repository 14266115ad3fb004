/*
 * Decoded message-list reply: missing fields default to not expired, a null mailbox and an empty
 * list.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val expired: Boolean = false,
    val mailbox: MailboxDto? = null,
    val messages: List<MessageSummaryDto> = emptyList(),
)
