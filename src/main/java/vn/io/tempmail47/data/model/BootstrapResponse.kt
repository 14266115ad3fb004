/*
 * Holds the startup configuration decoded by kotlinx.serialization, where every property has a
 * default, so an absent key takes that value and a missing user stays null.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only three snake_case keys are renamed; the other JSON keys must match the property names
 * exactly.
 */
@Serializable
data class BootstrapResponse(
    @SerialName("app_name") val appName: String = "TempMail",
    @SerialName("api_version") val apiVersion: String = "v1",
    @SerialName("allow_guest_mode") val allowGuestMode: Boolean = true,
    val android: AndroidConfigDto = AndroidConfigDto(),
    val links: AppLinksDto = AppLinksDto(),
    val domains: List<DomainDto> = emptyList(),
    val ads: List<AdDto> = emptyList(),
    val user: MemberDto? = null,
    val limits: LimitsDto = LimitsDto()
)
