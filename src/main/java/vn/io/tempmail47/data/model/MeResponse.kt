/*
 * Carries the user, limits and Telegram link status decoded from snake_case JSON keys.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User and limits must be present; absent Telegram keys decode as unlinked with no username.
 */
@Serializable
data class MeResponse(
    val user: MemberDto,
    val limits: LimitsDto,
    @SerialName("telegram_linked") val telegramLinked: Boolean = false,
    @SerialName("telegram_username") val telegramUsername: String? = null,
)
