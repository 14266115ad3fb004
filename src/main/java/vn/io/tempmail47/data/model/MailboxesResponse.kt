/*
 * Holds decoded mailbox records; an absent mailboxes key decodes as an empty list.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MailboxesResponse(
    val mailboxes: List<MailboxDto> = emptyList()
)
