/*
 * One-time code that the member sends to the Telegram bot to link the account.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TelegramLinkCodeResponse(
    val code: String,
)
