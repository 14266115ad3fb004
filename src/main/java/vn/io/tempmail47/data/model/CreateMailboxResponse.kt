/*
 * Serializable response that wraps one MailboxDto under a required mailbox key.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateMailboxResponse(
    val mailbox: MailboxDto,
)
