/*
 * Account deletion request body whose confirm flag defaults to true when not given.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(
    val confirm: Boolean = true,
)
