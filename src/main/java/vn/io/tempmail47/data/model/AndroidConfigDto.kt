/*
 * Android release info from bootstrap; the defaults are below every version code, so an absent
 * block prompts no update.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidConfigDto(
    @SerialName("min_version_code") val minVersionCode: Int = 0,
    @SerialName("latest_version_code") val latestVersionCode: Int = 0,
    @SerialName("play_store_url") val playStoreUrl: String = "",
)
