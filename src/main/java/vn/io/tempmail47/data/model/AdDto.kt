/*
 * JSON ad record; every field except id has a default, so payloads missing them still decode, and
 * image_url maps to imageUrl.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdDto(
    val id: Long,
    val placement: String = "",
    val headline: String = "",
    val body: String = "",
    val destination: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
)
