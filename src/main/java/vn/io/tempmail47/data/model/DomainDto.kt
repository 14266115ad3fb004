/*
 * Decodes one domain entry from JSON; absent access_tier or locked become free and false.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DomainDto(
    val id: Int,
    val name: String,
    @SerialName("access_tier") val accessTier: String = "free",
    val locked: Boolean = false
)
