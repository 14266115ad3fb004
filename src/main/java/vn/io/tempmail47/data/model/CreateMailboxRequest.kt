/*
 * Request body for creating a mailbox, mapping camelCase properties to snake_case JSON keys.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so callers can supply any subset.
 */
@Serializable
data class CreateMailboxRequest(
    @SerialName("domain_id") val domainId: Int? = null,
    @SerialName("local_part") val localPart: String? = null,
    @SerialName("security_code") val securityCode: String? = null,
    @SerialName("request_id") val requestId: String? = null,
)
