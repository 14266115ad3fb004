/*
 * Error body of a refused request: validation messages per field, or a single error or message.
 */
package vn.io.tempmail47.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val errors: Map<String, List<String>>? = null,
    val error: String? = null,
    val message: String? = null,
)
