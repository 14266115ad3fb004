/*
 * Decodes plan limits from snake_case JSON keys; every field has a default, so an empty object
 * decodes to the Guest plan.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults fill each missing key, so a body with only mailbox_limit 10 still gets a 60-minute TTL.
 */
@Serializable
data class LimitsDto(
    @SerialName("plan_name") val planName: String = "Guest",
    @SerialName("mailbox_limit") val mailboxLimit: Int = 5,
    @SerialName("mailbox_unlimited") val mailboxUnlimited: Boolean = false,
    @SerialName("mailbox_ttl_minutes") val mailboxTtlMinutes: Int = 60,
    @SerialName("custom_address_enabled") val customAddressEnabled: Boolean = false,
    @SerialName("security_code_enabled") val securityCodeEnabled: Boolean = false,
    @SerialName("ads_enabled") val adsEnabled: Boolean = true
)
