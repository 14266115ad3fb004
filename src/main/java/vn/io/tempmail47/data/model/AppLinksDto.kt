/*
 * Holds the site, legal, membership and optional Telegram bot links decoded from snake_case JSON
 * keys.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the JSON takes its default, so both Telegram fields stay null unless the
 * payload sends them.
 */
@Serializable
data class AppLinksDto(
    @SerialName("web_url") val webUrl: String = "https://site.example",
    @SerialName("privacy_url") val privacyUrl: String = "https://site.example/privacy",
    @SerialName("terms_url") val termsUrl: String = "https://site.example/terms",
    @SerialName("membership_url") val membershipUrl: String = "https://site.example/membership",
    @SerialName("telegram_bot_url") val telegramBotUrl: String? = null,
    @SerialName("telegram_bot_username") val telegramBotUsername: String? = null,
)
